/*
 * Builds and maintains invoices for the current site: search and lookup, creation with a generated
 * number, editing, validation, deletion of drafts and payment status. create and update both go
 * through apply. apply resolves or creates the customer, rejects blacklisted customers and
 * rebuilds every line from the request, filling in pricing-table prices where the request gives
 * none. It then calls recalculate, which derives the totals and has refreshPayment set the paid
 * state. Status guards block edits to picked-up invoices and the deletion of anything but drafts,
 * and catalog references are resolved within the current site only.
 */
package com.rennorex.modules.invoice;

import com.rennorex.common.dto.PageResponse;
import com.rennorex.common.exception.ApiException;
import com.rennorex.domain.catalog.Article;
import com.rennorex.domain.catalog.ArticleColor;
import com.rennorex.domain.catalog.ArticleColorRepository;
import com.rennorex.domain.catalog.ArticleRepository;
import com.rennorex.domain.catalog.ArticleType;
import com.rennorex.domain.catalog.ArticleTypeRepository;
import com.rennorex.domain.catalog.PricingRepository;
import com.rennorex.domain.catalog.ServiceOffering;
import com.rennorex.domain.catalog.ServiceOfferingRepository;
import com.rennorex.domain.customer.Customer;
import com.rennorex.domain.invoice.Invoice;
import com.rennorex.domain.invoice.InvoiceLine;
import com.rennorex.domain.invoice.InvoiceRepository;
import com.rennorex.domain.invoice.InvoiceStatus;
import com.rennorex.domain.invoice.PaymentStatus;
import com.rennorex.modules.audit.AuditService;
import com.rennorex.modules.common.DomainSupport;
import com.rennorex.modules.customer.CustomerService;
import com.rennorex.modules.customer.dto.CustomerDtos;
import com.rennorex.modules.invoice.dto.InvoiceDtos;

import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class InvoiceService {

    private final InvoiceRepository invoiceRepository;
    private final ServiceOfferingRepository serviceRepository;
    private final ArticleTypeRepository articleTypeRepository;
    private final ArticleRepository articleRepository;
    private final ArticleColorRepository colorRepository;
    private final PricingRepository pricingRepository;
    private final CustomerService customerService;
    private final DomainSupport domainSupport;
    private final AuditService auditService;

    public InvoiceService(InvoiceRepository invoiceRepository, ServiceOfferingRepository serviceRepository, ArticleTypeRepository articleTypeRepository, ArticleRepository articleRepository, ArticleColorRepository colorRepository, PricingRepository pricingRepository, CustomerService customerService, DomainSupport domainSupport, AuditService auditService) {
        this.invoiceRepository = invoiceRepository;
        this.serviceRepository = serviceRepository;
        this.articleTypeRepository = articleTypeRepository;
        this.articleRepository = articleRepository;
        this.colorRepository = colorRepository;
        this.pricingRepository = pricingRepository;
        this.customerService = customerService;
        this.domainSupport = domainSupport;
        this.auditService = auditService;
    }

    /**
     * status must be the exact name of an InvoiceStatus constant, because Enum.valueOf throws
     * IllegalArgumentException for any other string. Results come newest deposit first.
     */
    public PageResponse<InvoiceDtos.InvoiceResponse> search(String q, LocalDate from, LocalDate to, String status, int page, int size) {
        Long siteId = domainSupport.siteId();
        Specification<Invoice> spec = (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            predicates.add(cb.equal(root.get("siteId"), siteId));
            if (status != null && !status.isBlank()) {
                predicates.add(cb.equal(root.get("status"), InvoiceStatus.valueOf(status)));
            }
            if (from != null) {
                // from is inclusive, starting at midnight of that day.
                predicates.add(cb.greaterThanOrEqualTo(root.get("depositDateTime"), from.atStartOfDay()));
            }
            // The whole to day is included: a deposit late on that day is still before midnight of
            // the following day.
            if (to != null) {
                // borne haute exclusive : début du jour suivant
                predicates.add(cb.lessThan(root.get("depositDateTime"), to.plusDays(1L).atStartOfDay()));
            }
            if (q != null && !q.isBlank()) {
                String like = "%" + q.toLowerCase() + "%";
                // The LEFT join keeps invoices in play so the invoice number alone can match. q is
                // then matched case-insensitively against the invoice number, first name, last
                // name and phone.
                Join<Object, Object> customer = root.join("customer", JoinType.LEFT);
                predicates.add(cb.or(
                        cb.like(cb.lower(root.get("invoiceNumber")), like),
                        cb.like(cb.lower(customer.get("firstName")), like),
                        cb.like(cb.lower(customer.get("lastName")), like),
                        cb.like(cb.lower(customer.get("phone")), like)));
            }
            return cb.and(predicates.toArray(Predicate[]::new));
        };
        return PageResponse.from(this.invoiceRepository.findAll(spec, PageRequest.of(page, size, Sort.by("depositDateTime").descending())).map(this::toDto));
    }

    public InvoiceDtos.InvoiceResponse get(Long id) {
        return toDto(this.find(id));
    }

    @Transactional(readOnly=true)
    public InvoiceDtos.InvoiceResponse getByNumber(String number) {
        Invoice inv = invoiceRepository.findByInvoiceNumberAndSiteIdFetchLines(number, domainSupport.siteId())
                .orElseThrow(() -> ApiException.notFound("Facture introuvable"));
        return toDto(inv);
    }

    /**
     * Runs the same site-scoped, line-fetching query as getByNumber, but returns the entity itself
     * rather than a DTO.
     */
    @Transactional(readOnly=true)
    public Invoice findByNumber(String number) {
        return invoiceRepository.findByInvoiceNumberAndSiteIdFetchLines(number, domainSupport.siteId())
                .orElseThrow(() -> ApiException.notFound("Facture introuvable"));
    }

    /**
     * A null or blank q returns an empty list without querying.
     */
    public List<Invoice> searchInvoices(String q) {
        if (q == null || q.isBlank()) return List.of();
        return invoiceRepository.searchForPayment(domainSupport.siteId(), q);
    }

    @Transactional
    public InvoiceDtos.InvoiceResponse create(InvoiceDtos.InvoiceRequest req) {
        Invoice invoice = new Invoice();
        invoice.setSiteId(this.domainSupport.siteId());
        // The number is FAC plus the sequence after the invoice number of the highest-id invoice
        // the repository returns. When there is no invoice, an empty Optional is passed on.
        invoice.setInvoiceNumber(this.domainSupport.nextNumber("FAC", this.domainSupport.sequenceAfter(this.invoiceRepository.findTopByOrderByIdDesc().map(Invoice::getInvoiceNumber))));
        // apply runs before the status is set and the invoice is saved, so lines and totals exist
        // when the invoice is first persisted.
        this.apply(invoice, req);
        // The validate flag decides both the starting status and which audit action is logged.
        if (req.validate()) {
            invoice.setStatus(InvoiceStatus.VALIDATED);
        } else {
            invoice.setStatus(InvoiceStatus.DRAFT);
        }
        Invoice saved = this.invoiceRepository.save(invoice);
        this.auditService.log(req.validate() ? "VALIDATE_INVOICE" : "DRAFT_INVOICE", "Facture " + saved.getInvoiceNumber(), "Invoice", saved.getId());
        return this.toDto(saved);
    }

    @Transactional
    public InvoiceDtos.InvoiceResponse update(Long id, InvoiceDtos.InvoiceRequest req) {
        Invoice invoice = this.find(id);
        // Only picked-up or partially picked-up invoices are blocked; any other status, VALIDATED
        // included, can still be edited. No audit entry is written for an update.
        if (invoice.getStatus() == InvoiceStatus.PICKED_UP || invoice.getStatus() == InvoiceStatus.PARTIALLY_PICKED_UP) {
            throw ApiException.badRequest("Impossible de modifier une facture d\u00e9j\u00e0 retir\u00e9e");
        }
        // apply rebuilds the lines only from the request, so values held by the old lines, such as
        // picked-up quantities or storage locations, are not carried over.
        this.apply(invoice, req);
        return this.toDto(this.invoiceRepository.save(invoice));
    }

    @Transactional
    public InvoiceDtos.InvoiceResponse validate(Long id) {
        Invoice invoice = this.find(id);
        if (invoice.getStatus() == InvoiceStatus.PICKED_UP || invoice.getStatus() == InvoiceStatus.PARTIALLY_PICKED_UP) {
            throw ApiException.badRequest("Impossible de valider une facture d\u00e9j\u00e0 retir\u00e9e");
        }
        // Validating an invoice that is already VALIDATED is allowed and logs another
        // VALIDATE_INVOICE entry.
        invoice.setStatus(InvoiceStatus.VALIDATED);
        Invoice saved = this.invoiceRepository.save(invoice);
        this.auditService.log("VALIDATE_INVOICE", "Validation facture " + saved.getInvoiceNumber(), "Invoice", saved.getId());
        return this.toDto(saved);
    }

    @Transactional
    public void delete(Long id) {
        Invoice invoice = this.find(id);
        // Only DRAFT invoices can be deleted, and no audit entry is written.
        if (invoice.getStatus() != InvoiceStatus.DRAFT) {
            throw ApiException.badRequest("Seuls les brouillons peuvent \u00eatre supprim\u00e9s");
        }
        this.invoiceRepository.delete(invoice);
    }

    public Invoice find(Long id) {
        // Loads the lines with the invoice and scopes by site, so an id from another site gives
        // not-found.
        return this.invoiceRepository.findByIdAndSiteIdFetchLines(id, this.domainSupport.siteId()).orElseThrow(() -> ApiException.notFound("Facture introuvable"));
    }

    /**
     * Derives the payment status and the amount still due from amountPaid and amountTtc, which
     * must both be non-null. Example: TTC 100.00 and paid 40.00 give DEPOSIT with 60.00 due; paid
     * 120.00 gives PAID with 0 due; paid 0 gives UNPAID with the full 100.00 due.
     */
    public void refreshPayment(Invoice invoice) {
        if (invoice.getAmountPaid().compareTo(BigDecimal.ZERO) <= 0) {
            invoice.setPaymentStatus(PaymentStatus.UNPAID);
        } else if (invoice.getAmountPaid().compareTo(invoice.getAmountTtc()) >= 0) {
            invoice.setPaymentStatus(PaymentStatus.PAID);
            invoice.setAmountDue(BigDecimal.ZERO);
        } else {
            invoice.setPaymentStatus(PaymentStatus.DEPOSIT);
        }
        // Due is recomputed in every branch and clamped at zero, so an overpayment never produces
        // a negative amount due.
        invoice.setAmountDue(invoice.getAmountTtc().subtract(invoice.getAmountPaid()).max(BigDecimal.ZERO));
    }

    private void apply(Invoice invoice, InvoiceDtos.InvoiceRequest req) {
        // Only the invoice's contact fields are passed to the customer request; the remaining
        // fields are null or false, and req.customerId() goes to findOrCreate alongside it.
        CustomerDtos.CustomerRequest customerReq = new CustomerDtos.CustomerRequest(req.firstName(), req.lastName(), req.phone(), req.phoneSecondary(), req.email(), null, false, null);
        Customer customer = this.customerService.findOrCreate(customerReq, req.customerId());
        // The blacklist check comes before any field of the invoice is set, so a rejected request
        // leaves the invoice unchanged.
        if (customer.isBlacklisted()) {
            throw ApiException.badRequest("Ce client est sur liste noire");
        }
        ServiceOffering service = this.serviceRepository.findByIdAndSiteId(req.serviceId(), this.domainSupport.siteId()).orElseThrow(() -> ApiException.notFound("Type de lavage introuvable"));
        invoice.setCustomer(customer);
        invoice.setService(service);
        // A missing deposit time defaults to now; search later filters and sorts on this value.
        invoice.setDepositDateTime(req.depositDateTime() == null ? LocalDateTime.now() : req.depositDateTime());
        invoice.setExpectedPickupDate(req.expectedPickupDate());
        invoice.setNotes(req.notes());
        // A null discount or tax rate becomes zero so recalculate can multiply without null
        // checks.
        invoice.setDiscountPercent(this.nvl(req.discountPercent()));
        invoice.setTaxRate(req.taxRate() != null ? req.taxRate() : BigDecimal.ZERO);
        // Lines are always rebuilt from scratch, so an update replaces the old lines rather than
        // merging with them.
        invoice.getLines().clear();
        List<InvoiceDtos.InvoiceLineRequest> lines = req.lines() == null ? List.of() : req.lines();
        if (lines.isEmpty()) {
            // Sans lignes détaillées : une ligne unique au prix par défaut du service
            InvoiceLine line = new InvoiceLine();
            line.setInvoice(invoice);
            line.setDesignation(service.getLabel());
            // With no detailed lines, articleCount serves as the quantity and defaults to 1.
            line.setQuantity(req.articleCount() == null ? 1 : req.articleCount());
            // A null article type selects the service's newest pricing row, or zero when the
            // service has none.
            line.setUnitPrice(this.defaultPrice(service.getId(), null));
            line.setLineTotal(line.getUnitPrice().multiply(BigDecimal.valueOf(line.getQuantity())));
            invoice.getLines().add(line);
        } else {
            for (InvoiceDtos.InvoiceLineRequest lineReq : lines) {
                InvoiceLine line = new InvoiceLine();
                line.setInvoice(invoice);
                line.setDesignation(lineReq.designation());
                line.setBrand(lineReq.brand());
                line.setObservation(lineReq.observation());
                line.setQuantity(lineReq.quantity());
                // Each optional reference is resolved within the current site and throws not-found
                // when it is absent.
                if (lineReq.articleTypeId() != null) {
                    ArticleType type = this.articleTypeRepository.findByIdAndSiteId(lineReq.articleTypeId(), this.domainSupport.siteId()).orElseThrow(() -> ApiException.notFound("Type d'article introuvable"));
                    line.setArticleType(type);
                }
                if (lineReq.articleId() != null) {
                    Article article = this.articleRepository.findByIdAndSiteId(lineReq.articleId(), this.domainSupport.siteId()).orElseThrow(() -> ApiException.notFound("Article introuvable"));
                    line.setArticle(article);
                }
                if (lineReq.colorId() != null) {
                    ArticleColor color = this.colorRepository.findByIdAndSiteId(lineReq.colorId(), this.domainSupport.siteId()).orElseThrow(() -> ApiException.notFound("Couleur introuvable"));
                    line.setColor(color);
                }
                // An explicit unit price takes precedence; otherwise the service and article-type
                // price is looked up, falling back to zero. Example: a quantity of 3 at 4.50 gives
                // a line total of 13.50.
                BigDecimal unit = lineReq.unitPrice() != null ? lineReq.unitPrice() : this.defaultPrice(service.getId(), lineReq.articleTypeId());
                line.setUnitPrice(unit);
                line.setLineTotal(unit.multiply(BigDecimal.valueOf(lineReq.quantity())));
                invoice.getLines().add(line);
            }
        }
        // recalculate overwrites articleCount with the sum of line quantities, so the explicit
        // articleCount below must come after it to take effect.
        this.recalculate(invoice);
        if (req.articleCount() != null) {
            invoice.setArticleCount(req.articleCount());
        }
    }

    /**
     * Totals flow from HT through discount and tax to TTC, with each percentage rounded half-up to
     * two decimals. Example: lines summing to 200 with a 10% discount take off 20.00, leaving
     * 180.00; 20% tax then adds 36.00, for 216.00 TTC.
     */
    private void recalculate(Invoice invoice) {
        BigDecimal ht = invoice.getLines().stream().map(InvoiceLine::getLineTotal).reduce(BigDecimal.ZERO, BigDecimal::add);
        invoice.setAmountHt(ht);
        invoice.setArticleCount(invoice.getLines().stream().mapToInt(InvoiceLine::getQuantity).sum());
        BigDecimal discount = ht.multiply(invoice.getDiscountPercent()).divide(BigDecimal.valueOf(100L), 2, RoundingMode.HALF_UP);
        invoice.setDiscountAmount(discount);
        BigDecimal after = ht.subtract(discount);
        invoice.setAmountAfterDiscount(after);
        BigDecimal tax = after.multiply(invoice.getTaxRate()).divide(BigDecimal.valueOf(100L), 2, RoundingMode.HALF_UP);
        invoice.setTaxAmount(tax);
        invoice.setAmountTtc(after.add(tax));
        // A new invoice has no amountPaid yet, and zero lets refreshPayment compare against it. An
        // existing paid amount is kept, so changed totals re-derive the status and the amount due.
        if (invoice.getAmountPaid() == null) {
            invoice.setAmountPaid(BigDecimal.ZERO);
        }
        this.refreshPayment(invoice);
    }

    /**
     * With an article type, the exact site, service and type price is used. Without one, the
     * newest pricing row for the service is taken, by descending id. Both fall back to zero when
     * nothing matches.
     */
    private BigDecimal defaultPrice(Long serviceId, Long articleTypeId) {
        if (articleTypeId != null) {
            return this.pricingRepository.findBySiteIdAndServiceIdAndArticleTypeId(this.domainSupport.siteId(), serviceId, articleTypeId).map(p -> p.getUnitPrice()).orElse(BigDecimal.ZERO);
        }
        // Loads all of the site's pricing rows and filters them by service id in memory.
        return this.pricingRepository.findBySiteIdOrderByIdDesc(this.domainSupport.siteId()).stream().filter(p -> p.getService().getId().equals(serviceId)).findFirst().map(p -> p.getUnitPrice()).orElse(BigDecimal.ZERO);
    }

    private InvoiceDtos.InvoiceResponse toDto(Invoice invoice) {
        // Line references that are not set map to null ids, and the storage location supplies both
        // the id and the label.
        List<InvoiceDtos.InvoiceLineResponse> lines = invoice.getLines().stream().map(line -> new InvoiceDtos.InvoiceLineResponse(line.getId(), line.getArticleType() == null ? null : line.getArticleType().getId(), line.getArticle() == null ? null : line.getArticle().getId(), line.getColor() == null ? null : line.getColor().getId(), line.getBrand(), line.getObservation(), line.getDesignation(), line.getQuantity(), line.getUnitPrice(), line.getLineTotal(), line.getQuantityPickedUp(), line.getStorageLocation() == null ? null : line.getStorageLocation().getId(), line.getStorageLocation() == null ? null : line.getStorageLocation().getLabel())).toList();
        Customer c = invoice.getCustomer();
        return new InvoiceDtos.InvoiceResponse(invoice.getId(), invoice.getInvoiceNumber(), c.getId(), c.getFirstName() + " " + c.getLastName(), c.getPhone(), invoice.getService().getId(), invoice.getService().getLabel(), invoice.getDepositDateTime(), invoice.getExpectedPickupDate(), invoice.getArticleCount(), invoice.getAmountHt(), invoice.getDiscountPercent(), invoice.getDiscountAmount(), invoice.getAmountAfterDiscount(), invoice.getTaxRate(), invoice.getTaxAmount(), invoice.getAmountTtc(), invoice.getAmountPaid(), invoice.getAmountDue(), invoice.getStatus().name(), invoice.getPaymentStatus().name(), invoice.getNotes(), invoice.getCreatedBy(), lines);
    }

    /**
     * Turns a null into zero; apply uses it for the discount percent.
     */
    private BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
