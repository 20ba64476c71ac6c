/*
 * Builds two read-only reports for the current site, whose id comes from DomainSupport on each
 * call. cashRegisterGrouped loads payments for a date window, orders them by time, filters them in
 * memory by a search text and groups them by calendar day. Each row gets a running balance that
 * continues from one day to the next. unpaid instead assembles a JPA Specification, so filtering,
 * sorting and paging happen in the database, and then maps each invoice to a flat row.
 */
package com.rennorex.modules.report;

import com.rennorex.common.dto.PageResponse;
import com.rennorex.domain.invoice.Invoice;
import com.rennorex.domain.invoice.InvoiceRepository;
import com.rennorex.domain.invoice.PaymentStatus;
import com.rennorex.domain.ironing.IroningInvoice;
import com.rennorex.domain.ironing.IroningInvoiceLine;
import com.rennorex.domain.payment.Payment;
import com.rennorex.domain.payment.PaymentRepository;
import com.rennorex.modules.common.DomainSupport;

import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The read-only transaction spans each report, so the customer, invoice and ironing lines reached
 * from each entity are read while it is still open.
 */
@Service
@Transactional(readOnly = true)
public class ReportService {
    private final PaymentRepository paymentRepository;
    private final InvoiceRepository invoiceRepository;
    private final DomainSupport domainSupport;

    public ReportService(
        PaymentRepository paymentRepository,
        InvoiceRepository invoiceRepository,
        DomainSupport domainSupport
    ) {
        this.paymentRepository = paymentRepository;
        this.invoiceRepository = invoiceRepository;
        this.domainSupport = domainSupport;
    }

    /**
     * expense is always zero in the rows built here, and balance is the running total up to and
     * including this row.
     */
    public record CashRow(
        LocalDateTime dateTime, String receiptNumber, String customerName, 
        String invoiceNumberWithArticles, String paymentMethod, String reference, 
        String operatorName, String notes, BigDecimal income, BigDecimal expense, BigDecimal balance) {}

    public record DailyCashReportGroup(
        LocalDate date, String dateLabel, List<CashRow> items, 
        BigDecimal totalIncome, BigDecimal totalExpense, BigDecimal dayBalance) {}

    public record UnpaidRow(
        Long invoiceId,
        String customerName,
        String customerPhone,
        String invoiceNumber,
        LocalDateTime depositDateTime,
        LocalDate expectedPickupDate,
        int articleCount,
        BigDecimal amountTtc,
        BigDecimal amountPaid,
        BigDecimal amountDue
    ) {}

    /**
     * Prefers the invoice over the ironing invoice and returns null when a payment has neither,
     * which the search filter treats as no match.
     */
    private String documentNumber(Payment p) {
        if (p.getInvoice() != null) return p.getInvoice().getInvoiceNumber();
        if (p.getIroningInvoice() != null) return p.getIroningInvoice().getInvoiceNumber();
        return null;
    }

    /**
     * The ironing article count is the sum of line quantities: lines of 2 and 3 give "<number>
     * (repassage) - 5 article(s)". Null lines count as 0, and a payment with no document shows
     * "-".
     */
    private String documentLabel(Payment p) {
        Invoice inv = p.getInvoice();
        if (inv != null) {
            return inv.getInvoiceNumber() + " - " + inv.getArticleCount() + " article(s)";
        }
        IroningInvoice ironing = p.getIroningInvoice();
        if (ironing != null) {
            int articleCount = ironing.getLines() == null ? 0 : 
                ironing.getLines().stream().mapToInt(IroningInvoiceLine::getQuantity).sum();
            return ironing.getInvoiceNumber() + " (repassage) - " + articleCount + " article(s)";
        }
        return "-";
    }

    public List<DailyCashReportGroup> cashRegisterGrouped(String q, LocalDate from, LocalDate to) {
        Long siteId = domainSupport.siteId();
        // Missing bounds default to one month ago and today. end is midnight after to, so the
        // whole of the last day is included.
        LocalDateTime start = (from == null ? LocalDate.now().minusMonths(1) : from).atStartOfDay();
        LocalDateTime end = (to == null ? LocalDate.now() : to).plusDays(1).atStartOfDay();
        
        // The range excludes `end`, so a payment stamped exactly at midnight after `to` is left out.
        List<Payment> payments = paymentRepository.findBySiteIdAndPaymentDateTimeGreaterThanEqualAndPaymentDateTimeLessThan(siteId, start, end);
        // Sorting must come before grouping, because the LinkedHashMap keeps days in first-seen
        // order and the running balance depends on row order.
        payments.sort(Comparator.comparing(Payment::getPaymentDateTime));

        // Matching is case-insensitive on receipt number, full name and document number. Every
        // payment must have a receipt number, or this throws; a payment without a customer has an
        // empty name.
        if (q != null && !q.isBlank()) {
            // Only q is lowercased; it is not trimmed, so surrounding spaces must also match.
            String needle = q.toLowerCase();
            payments = payments.stream().filter(p -> {
                // Built as first name, a space, then last name, so a query spanning both names can
                // match.
                String customer = (p.getCustomer() == null ? "" : p.getCustomer().getFirstName() + " " + p.getCustomer().getLastName()).toLowerCase();
                String docNumber = documentNumber(p);
                return p.getReceiptNumber().toLowerCase().contains(needle)
                    || customer.contains(needle)
                    || (docNumber != null && docNumber.toLowerCase().contains(needle));
            }).collect(Collectors.toList());
        }

        // Keys are the calendar date of each payment timestamp.
        Map<LocalDate, List<Payment>> groupedByDate = payments.stream()
            .collect(Collectors.groupingBy(
                p -> p.getPaymentDateTime().toLocalDate(),
                LinkedHashMap::new,
                Collectors.toList()
            ));

        List<DailyCashReportGroup> result = new ArrayList<>();
        // Declared outside the day loop so it carries across days; it starts at zero for the
        // window and ignores any earlier payments. For example, payments of 10 and 20 on day one
        // give balances of 10 and 30, and a payment of 5 on day two then gives 35.
        BigDecimal runningBalance = BigDecimal.ZERO;

        for (Map.Entry<LocalDate, List<Payment>> entry : groupedByDate.entrySet()) {
            LocalDate date = entry.getKey();
            List<Payment> dayPayments = entry.getValue();
            BigDecimal dayIncome = BigDecimal.ZERO;
            // Nothing here adds to dayExpense, so dayBalance equals dayIncome.
            BigDecimal dayExpense = BigDecimal.ZERO;

            List<CashRow> rows = new ArrayList<>();
            for (Payment p : dayPayments) {
                dayIncome = dayIncome.add(p.getAmount());
                runningBalance = runningBalance.add(p.getAmount());

                String invoiceFormatted = documentLabel(p);

                String customerName = p.getCustomer() == null ? "" : p.getCustomer().getFirstName() + " " + p.getCustomer().getLastName();

                rows.add(new CashRow(
                    p.getPaymentDateTime(),
                    p.getReceiptNumber(),
                    customerName,
                    invoiceFormatted,
                    p.getMethod(),
                    p.getReference(),
                    p.getOperatorName(),
                    p.getNotes(),
                    p.getAmount(),
                    BigDecimal.ZERO,
                    runningBalance
                ));
            }

            // Day and month are zero-padded, so the fifth of March reads "POINT DU 05/03/"
            // followed by the year.
            String dateLabel = String.format("POINT DU %02d/%02d/%d", 
                date.getDayOfMonth(), date.getMonthValue(), date.getYear());

            result.add(new DailyCashReportGroup(
                date,
                dateLabel,
                rows,
                dayIncome,
                dayExpense,
                dayIncome.subtract(dayExpense)
            ));
        }

        return result;
    }

    /**
     * Unlike the cash register, a missing from or to leaves that side of the deposit window open
     * instead of defaulting.
     */
    public PageResponse<UnpaidRow> unpaid(String q, LocalDate from, LocalDate to, int page, int size) {
        Long siteId = domainSupport.siteId();

        Specification<Invoice> spec = (root, query, cb) -> {
            // Site scoping and the UNPAID or DEPOSIT status filter always apply; the other
            // predicates are added only when their input is present.
            List<Predicate> predicates = new ArrayList<>();
            predicates.add(cb.equal(root.get("siteId"), siteId));
            predicates.add(root.get("paymentStatus").in(PaymentStatus.UNPAID, PaymentStatus.DEPOSIT));

            if (from != null) {
                predicates.add(cb.greaterThanOrEqualTo(root.get("depositDateTime"), from.atStartOfDay()));
            }
            if (to != null) {
                // Midnight after to, compared with lessThan, keeps the whole of the last day, as
                // in the cash register.
                predicates.add(cb.lessThan(root.get("depositDateTime"), to.plusDays(1).atStartOfDay()));
            }
            if (q != null && !q.isBlank()) {
                // The invoice number and last name are compared lowercased, while the phone is
                // compared as stored.
                String like = "%" + q.toLowerCase() + "%";
                // A left join, so the customer join does not by itself drop invoices from the
                // query.
                Join<Object, Object> customer = root.join("customer", JoinType.LEFT);
                predicates.add(cb.or(
                    cb.like(cb.lower(root.get("invoiceNumber")), like),
                    cb.like(cb.lower(customer.get("lastName")), like),
                    cb.like(customer.get("phone"), like)
                ));
            }

            // All predicates are combined with AND, so every filter present must hold.
            return cb.and(predicates.toArray(Predicate[]::new));
        };

        // The database sorts by deposit date, newest first, and returns the requested page.
        // PageRequest.of rejects a negative page or a size below 1 with IllegalArgumentException.
        return PageResponse.from(
            invoiceRepository.findAll(spec, PageRequest.of(page, size, Sort.by("depositDateTime").descending()))
                .map(inv -> new UnpaidRow(
                    inv.getId(),
                    inv.getCustomer().getFirstName() + " " + inv.getCustomer().getLastName(),
                    inv.getCustomer().getPhone(),
                    inv.getInvoiceNumber(),
                    inv.getDepositDateTime(),
                    inv.getExpectedPickupDate(),
                    inv.getArticleCount(),
                    inv.getAmountTtc(),
                    inv.getAmountPaid(),
                    inv.getAmountDue()
                ))
        );
    }
}
