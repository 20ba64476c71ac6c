/*
 * Builds quarterly reports for the current site from invoices, customers, pickup lines, service
 * offerings and payments. getSummaryReport turns a year and quarter into a window that runs from
 * the start of the quarter to the start of the next one. It loads the quarter's non-cancelled
 * invoices once and derives most figures from that list, with helpers that split results across
 * the quarter's three months. getQuarterlyMatrix instead queries one month at a time and builds
 * deposited and picked-up quantities per customer and service. Every repository call is limited to
 * the site id from DomainSupport, and month labels are French month names.
 */
package com.rennorex.modules.statistics;

import com.rennorex.domain.catalog.ServiceOfferingRepository;
import com.rennorex.domain.customer.Customer;
import com.rennorex.domain.customer.CustomerRepository;
import com.rennorex.domain.invoice.Invoice;
import com.rennorex.domain.invoice.InvoiceLine;
import com.rennorex.domain.invoice.InvoiceRepository;
import com.rennorex.domain.invoice.InvoiceStatus;
import com.rennorex.domain.payment.Payment;
import com.rennorex.domain.payment.PaymentRepository;
import com.rennorex.domain.pickup.PickupLine;
import com.rennorex.domain.pickup.PickupLineRepository;
import com.rennorex.modules.common.DomainSupport;
import com.rennorex.modules.statistics.dto.StatisticsDtos;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class StatisticsService {

    private final InvoiceRepository invoiceRepository;
    private final CustomerRepository customerRepository;
    private final PickupLineRepository pickupLineRepository;
    private final ServiceOfferingRepository serviceOfferingRepository;
    private final PaymentRepository paymentRepository;
    /**
     * Supplies the site id that each public method reads once and passes to every query.
     */
    private final DomainSupport domainSupport;

    public StatisticsService(InvoiceRepository invoiceRepository,
                             CustomerRepository customerRepository,
                             PickupLineRepository pickupLineRepository,
                             ServiceOfferingRepository serviceOfferingRepository,
                             PaymentRepository paymentRepository,
                             DomainSupport domainSupport) {
        this.invoiceRepository = invoiceRepository;
        this.customerRepository = customerRepository;
        this.pickupLineRepository = pickupLineRepository;
        this.serviceOfferingRepository = serviceOfferingRepository;
        this.paymentRepository = paymentRepository;
        this.domainSupport = domainSupport;
    }

    /**
     * Quarters 1 to 4 map to start months 1, 4, 7 and 10. Quarter 2 gives April 1 to June 30, with
     * the upper bound at July 1 midnight. Any other quarter makes LocalDate.of throw because the
     * month is invalid.
     */
    public StatisticsDtos.SummaryReportResponse getSummaryReport(int year, int quarter) {
        Long siteId = domainSupport.siteId();
        
        int startMonth = (quarter - 1) * 3 + 1;
        LocalDate startDate = LocalDate.of(year, startMonth, 1);
        LocalDate endDate = startDate.plusMonths(3).minusDays(1);
        
        LocalDateTime startDateTime = startDate.atStartOfDay();
        LocalDateTime endDateTime = endDate.plusDays(1).atStartOfDay();

        // Customer creation times are compared as instants, so the local window is converted using
        // the server's default zone. Invoices, pickups and payments are queried with the local
        // date-times directly.
        Instant startInstant = startDateTime.atZone(ZoneId.systemDefault()).toInstant();
        Instant endInstant = endDateTime.atZone(ZoneId.systemDefault()).toInstant();
        
        List<Customer> newCustomers = customerRepository.findBySiteIdAndCreatedAtBetween(siteId, startInstant, endInstant);
        List<Invoice> quarterInvoices = invoiceRepository.findBySiteIdAndDepositDateTimeBetweenAndStatusNot(siteId, startDateTime, endDateTime, InvoiceStatus.CANCELLED);

        List<StatisticsDtos.MonthlyStat> newCustomersByMonth = groupCustomersByMonth(newCustomers, startMonth);

        // Groups invoices by customer, counts each customer's invoices and sums their TTC amounts,
        // then keeps the ten largest totals. Equal totals follow the grouping map's iteration
        // order, which is not fixed.
        List<StatisticsDtos.TopCustomer> top10Customers = quarterInvoices.stream()
                .collect(Collectors.groupingBy(Invoice::getCustomer))
                .entrySet().stream()
                .map(e -> new StatisticsDtos.TopCustomer(
                        e.getKey().getId(),
                        e.getKey().getFirstName() + " " + e.getKey().getLastName(),
                        e.getKey().getPhone(),
                        e.getValue().size(),
                        e.getValue().stream().map(Invoice::getAmountTtc).reduce(BigDecimal.ZERO, BigDecimal::add)
                ))
                .sorted(Comparator.comparing(StatisticsDtos.TopCustomer::totalSpent).reversed())
                .limit(10)
                .toList();

        List<StatisticsDtos.MonthlyStat> depositsByMonth = groupInvoicesByMonth(quarterInvoices, startMonth);
        
        // This helper runs its own queries instead of reusing quarterInvoices, because it also
        // needs pickup lines.
        List<StatisticsDtos.MonthlyArticlesStat> articlesByMonth = calculateArticlesByMonth(siteId, startDateTime, endDateTime, startMonth);

        List<StatisticsDtos.ServiceDistribution> depositsByService = calculateServiceDistribution(quarterInvoices);

        // Pickup totals per service come straight from a repository query over the same window.
        List<StatisticsDtos.ServiceDistribution> pickupsByService = pickupLineRepository.findPickupDistributionByService(siteId, startDateTime, endDateTime);

        List<StatisticsDtos.CategoryDistribution> depositsByCategory = calculateCategoryDistribution(quarterInvoices);

        // Quantities are summed per line designation across all of the quarter's invoices, so one
        // designation used under different services or categories counts as a single article.
        List<StatisticsDtos.TopArticle> top10Articles = quarterInvoices.stream()
                .flatMap(i -> i.getLines().stream())
                .collect(Collectors.groupingBy(InvoiceLine::getDesignation, Collectors.summingLong(InvoiceLine::getQuantity)))
                .entrySet().stream()
                .map(e -> new StatisticsDtos.TopArticle(e.getKey(), e.getValue()))
                .sorted(Comparator.comparing(StatisticsDtos.TopArticle::quantity).reversed())
                .limit(10)
                .toList();

        // Sums article counts, not invoices, for quarter deposits whose status is READY. A READY
        // invoice deposited in an earlier quarter is therefore not included.
        long readyNotPickedUp = quarterInvoices.stream()
                .filter(i -> i.getStatus() == InvoiceStatus.READY)
                .mapToLong(Invoice::getArticleCount)
                .sum();

        List<StatisticsDtos.MonthlyRevenue> revenueByMonth = calculateRevenueByMonth(quarterInvoices, startMonth);

        // Payments use a half-open window, so a payment at exactly the next quarter's first
        // midnight falls outside it. Payments are grouped by payment date, not by the deposit date
        // of their invoice.
        List<Payment> quarterPayments = paymentRepository.findBySiteIdAndPaymentDateTimeGreaterThanEqualAndPaymentDateTimeLessThan(siteId, startDateTime, endDateTime);
        List<StatisticsDtos.MonthlyCollectionStat> collectionsByMonth = calculateCollectionsByMonth(quarterPayments, startMonth);

        return new StatisticsDtos.SummaryReportResponse(
                year, quarter, newCustomersByMonth, top10Customers, depositsByMonth, articlesByMonth,
                depositsByService, pickupsByService, depositsByCategory, top10Articles,
                readyNotPickedUp, revenueByMonth, collectionsByMonth
        );
    }

    /**
     * Unlike the summary, each month is queried separately. The service columns are loaded once,
     * ordered by label, and shared by all three month tables.
     */
    public StatisticsDtos.QuarterlyMatrixResponse getQuarterlyMatrix(int year, int quarter) {
        Long siteId = domainSupport.siteId();
        int startMonth = (quarter - 1) * 3 + 1;
        
        List<StatisticsDtos.MonthlyMatrixResponse> monthResponses = new ArrayList<>();
        
        List<StatisticsDtos.ServiceColumnDto> serviceColumns = serviceOfferingRepository.findBySiteIdOrderByLabelAsc(siteId)
                .stream()
                .map(s -> new StatisticsDtos.ServiceColumnDto(s.getId(), s.getLabel()))
                .toList();

        for (int i = 0; i < 3; i++) {
            int currentMonthValue = startMonth + i;
            Month monthEnum = Month.of(currentMonthValue);
            LocalDate startOfMonth = LocalDate.of(year, currentMonthValue, 1);
            LocalDate endOfMonth = startOfMonth.plusMonths(1).minusDays(1);
            
            LocalDateTime startDateTime = startOfMonth.atStartOfDay();
            LocalDateTime endDateTime = endOfMonth.plusDays(1).atStartOfDay();

            List<Invoice> monthInvoices = invoiceRepository.findBySiteIdAndDepositDateTimeBetweenAndStatusNot(siteId, startDateTime, endDateTime, InvoiceStatus.CANCELLED);
            List<PickupLine> pickupLines = pickupLineRepository.findLinesForMatrix(siteId, startDateTime, endDateTime);

            // Map Customer ID -> Map Service ID -> [Dep, Pick]
            Map<Long, Customer> customerMap = new HashMap<>();
            Map<Long, Map<Long, int[]>> matrixMap = new HashMap<>();

            // customerMap keeps one Customer per id, so a customer seen in both deposits and
            // pickups ends up as a single row.
            for (Invoice inv : monthInvoices) {
                Customer c = inv.getCustomer();
                customerMap.put(c.getId(), c);
                Long serviceId = inv.getService().getId();
                // A deposit adds the sum of its line quantities to the invoice's service cell,
                // whatever the line categories; for example, lines of 3 and 2 add 5.
                int totalQuantityInInvoice = inv.getLines().stream()
                        .mapToInt(InvoiceLine::getQuantity)
                        .sum();
                matrixMap.computeIfAbsent(c.getId(), k -> new HashMap<>())
                         .computeIfAbsent(serviceId, k -> new int[2])[0] += totalQuantityInInvoice;
            }
            for (PickupLine line : pickupLines) {
                // A pickup counts toward the customer and service of its invoice, whatever month
                // that invoice was deposited in.
                Customer c = line.getPickup().getInvoice().getCustomer();
                customerMap.put(c.getId(), c);
                Long serviceId = line.getPickup().getInvoice().getService().getId();
                matrixMap.computeIfAbsent(c.getId(), k -> new HashMap<>())
                         .computeIfAbsent(serviceId, k -> new int[2])[1] += line.getQuantity();
            }

            List<StatisticsDtos.ClientMatrixRowDto> rows = new ArrayList<>();
            // Rows follow HashMap iteration order, so they are not sorted by customer.
            for (var entry : customerMap.entrySet()) {
                Long customerId = entry.getKey();
                Customer customer = entry.getValue();
                Map<Long, int[]> serviceMap = matrixMap.getOrDefault(customerId, Map.of());
                
                Map<Long, StatisticsDtos.ClientServiceStatDto> serviceStatsDto = new HashMap<>();
                int totalDep = 0;
                int totalPick = 0;

                // Only services in the column list are read, so quantities under any other service
                // id are left out of the row and out of its totals.
                for (StatisticsDtos.ServiceColumnDto sCol : serviceColumns) {
                    int[] stats = serviceMap.getOrDefault(sCol.serviceId(), new int[]{0, 0});
                    int dep = stats[0];
                    int pick = stats[1];
                    serviceStatsDto.put(sCol.serviceId(), new StatisticsDtos.ClientServiceStatDto(dep, pick));
                    totalDep += dep;
                    totalPick += pick;
                }

                // The balance is deposits minus pickups for the month; for example, 5 deposited
                // and 2 picked up gives 3. It goes negative when pickups of earlier deposits
                // exceed this month's deposits.
                rows.add(new StatisticsDtos.ClientMatrixRowDto(
                        customer.getId(),
                        customer.getCustomerNumber(),
                        customer.getFirstName() + " " + customer.getLastName(),
                        serviceStatsDto,
                        totalDep,
                        totalPick,
                        totalDep - totalPick
                ));
            }

            // The position is 1 to 3 within the quarter, and the label is the upper-cased French
            // month name, such as AVRIL.
            monthResponses.add(new StatisticsDtos.MonthlyMatrixResponse(
                    i + 1, 
                    monthEnum.getDisplayName(TextStyle.FULL, Locale.FRENCH).toUpperCase(),
                    serviceColumns,
                    rows
            ));
        }

        return new StatisticsDtos.QuarterlyMatrixResponse(year, quarter, monthResponses);
    }

    /**
     * Reads each creation instant in the default zone and matches only its month against the three
     * months. The year is not compared, since the list is already limited to one quarter. A month
     * with no customers reports 0.
     */
    private List<StatisticsDtos.MonthlyStat> groupCustomersByMonth(List<Customer> list, int startMonth) {
        List<StatisticsDtos.MonthlyStat> stats = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            Month m = Month.of(startMonth + i);
            long count = list.stream().filter(c -> c.getCreatedAt().atZone(ZoneId.systemDefault()).getMonth() == m).count();
            stats.add(new StatisticsDtos.MonthlyStat(m.getDisplayName(TextStyle.FULL, Locale.FRENCH), count));
        }
        return stats;
    }

    /**
     * Uses the same three-month split as customers, here counting invoices by the month of their
     * deposit.
     */
    private List<StatisticsDtos.MonthlyStat> groupInvoicesByMonth(List<Invoice> list, int startMonth) {
        List<StatisticsDtos.MonthlyStat> stats = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            Month m = Month.of(startMonth + i);
            long count = list.stream().filter(inv -> inv.getDepositDateTime().atZone(ZoneId.systemDefault()).getMonth() == m).count();
            stats.add(new StatisticsDtos.MonthlyStat(m.getDisplayName(TextStyle.FULL, Locale.FRENCH), count));
        }
        return stats;
    }

    /**
     * Each month's pass reloads the whole quarter's invoices and pickup lines and keeps the ones
     * in month m. Deposits add each invoice's article count, while pickups add line quantities.
     */
    private List<StatisticsDtos.MonthlyArticlesStat> calculateArticlesByMonth(Long siteId, LocalDateTime start, LocalDateTime end, int startMonth) {
        List<StatisticsDtos.MonthlyArticlesStat> list = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            Month m = Month.of(startMonth + i);
            long dep = invoiceRepository.findBySiteIdAndDepositDateTimeBetweenAndStatusNot(siteId, start, end, InvoiceStatus.CANCELLED)
                    .stream().filter(inv -> inv.getDepositDateTime().atZone(ZoneId.systemDefault()).getMonth() == m)
                    .mapToLong(Invoice::getArticleCount).sum();
            // Pickups are taken within the quarter, then filtered to the month, as deposits are.
            long pick = pickupLineRepository.findLinesForMatrix(siteId, start, end)
                    .stream().filter(l -> l.getPickup().getPickupDateTime().getMonth() == m)
                    .mapToLong(PickupLine::getQuantity).sum();
            list.add(new StatisticsDtos.MonthlyArticlesStat(m.getDisplayName(TextStyle.FULL, Locale.FRENCH), dep, pick));
        }
        return list;
    }

    /**
     * Sums article counts per service label, so services that share a label merge into one entry.
     * Entry order follows the map and is not fixed.
     */
    private List<StatisticsDtos.ServiceDistribution> calculateServiceDistribution(List<Invoice> invoices) {
        Map<String, Long> map = invoices.stream()
                .collect(Collectors.groupingBy(i -> i.getService().getLabel(), Collectors.summingLong(Invoice::getArticleCount)));
        return map.entrySet().stream().map(e -> new StatisticsDtos.ServiceDistribution(e.getKey(), e.getValue())).toList();
    }

    private List<StatisticsDtos.CategoryDistribution> calculateCategoryDistribution(List<Invoice> invoices) {
        // Lines without an article type are grouped under Général, which also keeps a null key out
        // of groupingBy.
        Map<String, Long> map = invoices.stream()
                .flatMap(i -> i.getLines().stream())
                .collect(Collectors.groupingBy(line -> line.getArticleType() != null ? line.getArticleType().getLabel() : "Général", Collectors.summingLong(InvoiceLine::getQuantity)));
        return map.entrySet().stream().map(e -> new StatisticsDtos.CategoryDistribution(e.getKey(), e.getValue())).toList();
    }

    /**
     * Sums payment amounts by payment month, starting from zero, so a month with no payments
     * reports 0.
     */
    private List<StatisticsDtos.MonthlyCollectionStat> calculateCollectionsByMonth(List<Payment> payments, int startMonth) {
        List<StatisticsDtos.MonthlyCollectionStat> list = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            Month m = Month.of(startMonth + i);
            BigDecimal total = payments.stream()
                    .filter(p -> p.getPaymentDateTime().atZone(ZoneId.systemDefault()).getMonth() == m)
                    .map(Payment::getAmount)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            list.add(new StatisticsDtos.MonthlyCollectionStat(m.getDisplayName(TextStyle.FULL, Locale.FRENCH), total));
        }
        return list;
    }

    /**
     * Takes TTC and paid amounts from invoices by deposit month. A May payment on an April deposit
     * therefore raises April's paid total here, and May's total in the collection figures.
     */
    private List<StatisticsDtos.MonthlyRevenue> calculateRevenueByMonth(List<Invoice> invoices, int startMonth) {
        List<StatisticsDtos.MonthlyRevenue> list = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            Month m = Month.of(startMonth + i);
            List<Invoice> monthInvoices = invoices.stream()
                    .filter(inv -> inv.getDepositDateTime().atZone(ZoneId.systemDefault()).getMonth() == m)
                    .toList();
            
            BigDecimal ttc = monthInvoices.stream().map(Invoice::getAmountTtc).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal paid = monthInvoices.stream().map(Invoice::getAmountPaid).reduce(BigDecimal.ZERO, BigDecimal::add);
            
            list.add(new StatisticsDtos.MonthlyRevenue(m.getDisplayName(TextStyle.FULL, Locale.FRENCH), ttc, paid));
        }
        return list;
    }
}
