/*
 * Runs the counter work that follows a laundry invoice: pickups of items limited by what has been
 * paid, ironing invoices with their own lines and totals, payments against either kind of
 * document, wallet cash entries, and storage assignment. Most lookups and all history queries are
 * narrowed by domainSupport.siteId(). New records take domainSupport.operatorName() and a number
 * built by domainSupport.nextNumber from the last stored number. Payments drive the shared money
 * state: creating, editing or deleting one moves the document's amountPaid, then recomputes status
 * and amount due through refreshIroningPayment or invoiceService.refreshPayment. Ironing totals
 * always flow from applyIroningLines to recalculateIroning to refreshIroningPayment, so that order
 * must be kept.
 */
package com.rennorex.modules.operations;

import com.rennorex.common.dto.PageResponse;
import com.rennorex.common.exception.ApiException;
import com.rennorex.domain.catalog.Article;
import com.rennorex.domain.catalog.ArticleRepository;
import com.rennorex.domain.catalog.ArticleType;
import com.rennorex.domain.catalog.ArticleTypeRepository;
import com.rennorex.domain.catalog.Pricing;
import com.rennorex.domain.catalog.PricingRepository;
import com.rennorex.domain.catalog.StorageLocation;
import com.rennorex.domain.catalog.StorageLocationRepository;
import com.rennorex.domain.customer.Customer;
import com.rennorex.domain.invoice.Invoice;
import com.rennorex.domain.invoice.InvoiceLine;
import com.rennorex.domain.invoice.InvoiceStatus;
import com.rennorex.domain.invoice.PaymentStatus;
import com.rennorex.domain.ironing.IroningInvoice;
import com.rennorex.domain.ironing.IroningInvoiceLine;
import com.rennorex.domain.ironing.IroningInvoiceRepository;
import com.rennorex.domain.payment.Payment;
import com.rennorex.domain.payment.PaymentRepository;
import com.rennorex.domain.pickup.Pickup;
import com.rennorex.domain.pickup.PickupLine;
import com.rennorex.domain.pickup.PickupRepository;
import com.rennorex.domain.storage.StorageAssignmentRepository;
import com.rennorex.domain.wallet.WalletEntry;
import com.rennorex.domain.wallet.WalletEntryRepository;
import com.rennorex.modules.audit.AuditService;
import com.rennorex.modules.catalog.dto.CatalogDtos;
import com.rennorex.modules.common.DomainSupport;
import com.rennorex.modules.customer.CustomerService;
import com.rennorex.modules.customer.dto.CustomerDtos;
import com.rennorex.modules.invoice.InvoiceService;
import com.rennorex.modules.invoice.dto.InvoiceDtos;

import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;
import jakarta.validation.constraints.NotNull;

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

/**
 * Spring service. Every public method runs in its own transaction, and the query-only methods are
 * marked readOnly.
 */
@Service
public class OperationsService {
    private final PickupRepository pickupRepository;
    private final IroningInvoiceRepository ironingRepository;
    private final PaymentRepository paymentRepository;
    private final WalletEntryRepository walletRepository;
    private final StorageAssignmentRepository assignmentRepository;
    private final StorageLocationRepository locationRepository;
    private final ArticleTypeRepository articleTypeRepository;
    private final ArticleRepository articleRepository;
    private final PricingRepository pricingRepository;
    /**
     * Owns laundry invoice lookup and payment-status recalculation; this class changes invoice
     * amounts and then hands the invoice back to refreshPayment.
     */
    private final InvoiceService invoiceService;
    private final CustomerService customerService;
    /**
     * Supplies the current site id, the operator name and document numbering; it is asked again on
     * each call rather than cached.
     */
    private final DomainSupport domainSupport;
    private final AuditService auditService;

    public OperationsService(PickupRepository pickupRepository, IroningInvoiceRepository ironingRepository, PaymentRepository paymentRepository,
                             WalletEntryRepository walletRepository, StorageAssignmentRepository assignmentRepository, StorageLocationRepository locationRepository,
                             ArticleTypeRepository articleTypeRepository, ArticleRepository articleRepository, PricingRepository pricingRepository,
                             InvoiceService invoiceService, CustomerService customerService, DomainSupport domainSupport, AuditService auditService) {
        this.pickupRepository = pickupRepository;
        this.ironingRepository = ironingRepository;
        this.paymentRepository = paymentRepository;
        this.walletRepository = walletRepository;
        this.assignmentRepository = assignmentRepository;
        this.locationRepository = locationRepository;
        this.articleTypeRepository = articleTypeRepository;
        this.articleRepository = articleRepository;
        this.pricingRepository = pricingRepository;
        this.invoiceService = invoiceService;
        this.customerService = customerService;
        this.domainSupport = domainSupport;
        this.auditService = auditService;
    }

    /**
     * One requested removal: which invoice line and how many pieces. Zero passes every check and
     * adds nothing to the line.
     */
    public record PickupLineRequest(@NotNull Long invoiceLineId, @NotNull Integer quantity) {}
    /**
     * A null lines list is handled as empty, which still records a pickup and re-evaluates the
     * invoice status.
     */
    public record PickupRequest(@NotNull Long invoiceId, String notes, List<PickupLineRequest> lines) {}
    /**
     * One row per pickup line; pickupHistory shows only the first row of each pickup.
     */
    public record PickupHistoryRow(Long id, LocalDateTime pickupDateTime, String invoiceNumber, String designation, int quantity, String customerName, String operatorName) {}

    @Transactional
    public List<PickupHistoryRow> createPickup(PickupRequest req) {
        // Validation runs in full before any entity is changed. The first loop only reads, so a
        // rejected request leaves quantities and status untouched.
        Invoice invoice = invoiceService.find(req.invoiceId());
            // Calculate invoice HT total
            BigDecimal invoiceHt = invoice.getLines().stream()
                .map(l -> l.getUnitPrice().multiply(BigDecimal.valueOf(l.getQuantity())))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
            
            // Calculate discount ratio to apply to article values (to compare against paid TTC)
            BigDecimal discountRatio = invoiceHt.compareTo(BigDecimal.ZERO) > 0 
                ? invoice.getAmountTtc().divide(invoiceHt, 6, RoundingMode.HALF_UP) 
                : BigDecimal.ONE;

            // Calculate the value of the NEW items being requested
            BigDecimal requestedPickupAmount = BigDecimal.ZERO;
            // Each requested line is valued at unit price × quantity × discountRatio so it can be
            // compared with amountPaid. Example: lines of 2 × 1000 and 1 × 500 give HT 2500; with
            // amountTtc 2250 the ratio is 0.900000, so picking up one 1000 piece counts as 900.
            // When HT is zero the ratio stays 1.
            for (PickupLineRequest lineReq : req.lines() == null ? List.<PickupLineRequest>of() : req.lines()) {
                InvoiceLine invoiceLine = invoice.getLines().stream().filter(l -> l.getId().equals(lineReq.invoiceLineId())).findFirst()
                    .orElseThrow(() -> ApiException.notFound("Ligne de facture introuvable"));
                // Negative quantities are rejected before the remaining check, so they cannot
                // lower quantityPickedUp.
                if (lineReq.quantity() < 0) {
                    throw ApiException.badRequest("Quantité retirée invalide pour " + invoiceLine.getDesignation());
                }
                // Remaining is quantity minus quantityPickedUp; for example, 5 ordered with 3
                // already out allows at most 2.
                if (lineReq.quantity() > (invoiceLine.getQuantity() - invoiceLine.getQuantityPickedUp())) {
                    throw ApiException.badRequest("Quantité retirée supérieure au reste pour " + invoiceLine.getDesignation());
                }
                // Value of this item IN TTC (to compare with amountPaid)
                BigDecimal lineAmount = invoiceLine.getUnitPrice().multiply(BigDecimal.valueOf(lineReq.quantity())).multiply(discountRatio);
                requestedPickupAmount = requestedPickupAmount.add(lineAmount);
            }

            // Calculate ALREADY picked up value
            BigDecimal alreadyPickedUpAmount = invoice.getLines().stream()
                .map(l -> l.getUnitPrice().multiply(BigDecimal.valueOf(l.getQuantityPickedUp())).multiply(discountRatio))
                .reduce(BigDecimal.ZERO, BigDecimal::add);

            // The total value of items picked up after this operation cannot exceed the total amount paid
            BigDecimal totalPickupValue = alreadyPickedUpAmount.add(requestedPickupAmount);
            // Compares the cumulative discounted value with amountPaid. Continuing the example
            // with the 500 piece already out (450 after the ratio) and amountPaid 1000, asking for
            // the 1000 piece gives 1350 and is refused. The message then offers 1000 − 450 = 550,
            // floored at zero.
            if (totalPickupValue.compareTo(invoice.getAmountPaid()) > 0) {
                BigDecimal allowedValue = invoice.getAmountPaid().subtract(alreadyPickedUpAmount).max(BigDecimal.ZERO);
                throw ApiException.badRequest("Montant payé insuffisant. Le solde actuel vous permet de retirer pour encore " + allowedValue + " FCFA d'articles.");
            }

            // The mutation phase starts only after every check has passed, and it finds the lines
            // again by id.
            Pickup pickup = new Pickup();
        pickup.setSiteId(domainSupport.siteId());
        pickup.setInvoice(invoice);
        pickup.setPickupDateTime(LocalDateTime.now());
        pickup.setOperatorName(domainSupport.operatorName());
        pickup.setNotes(req.notes());
        for (PickupLineRequest lineReq : req.lines() == null ? List.<PickupLineRequest>of() : req.lines()) {
            // The bare orElseThrow cannot fire here, because the first loop already resolved every
            // id in the same list.
            InvoiceLine invoiceLine = invoice.getLines().stream().filter(l -> l.getId().equals(lineReq.invoiceLineId())).findFirst().orElseThrow();
            // Increments the invoice line itself, which the status check below and any later
            // pickup read.
            invoiceLine.setQuantityPickedUp(invoiceLine.getQuantityPickedUp() + lineReq.quantity());
            PickupLine pickupLine = new PickupLine();
            pickupLine.setPickup(pickup);
            pickupLine.setInvoiceLine(invoiceLine);
            pickupLine.setQuantity(lineReq.quantity());
            // The designation is copied onto the pickup line, so the history keeps the text it had
            // at pickup time.
            pickupLine.setDesignation(invoiceLine.getDesignation());
            pickup.getLines().add(pickupLine);
        }

        // Update invoice status based on total picked vs total quantity
        var allPicked = invoice.getLines().stream().allMatch(l -> l.getQuantityPickedUp() >= l.getQuantity());
        // On an invoice with no lines allMatch is true, so the status becomes PICKED_UP. When
        // nothing has been picked, the status is left unchanged.
        var anyPicked = invoice.getLines().stream().anyMatch(l -> l.getQuantityPickedUp() > 0);
        if (allPicked) {
            invoice.setStatus(InvoiceStatus.PICKED_UP);
        } else if (anyPicked) {
            invoice.setStatus(InvoiceStatus.PARTIALLY_PICKED_UP);
        }

        // Only the pickup is saved here. The invoice and its lines changed above are not saved
        // explicitly, so their update depends on them being managed within this transaction.
        pickupRepository.save(pickup);
        // The audit reads pickup.getId() after the save. The result holds one history row per
        // pickup line.
        auditService.log("PICKUP", "Retrait facture " + invoice.getInvoiceNumber(), "Pickup", pickup.getId());
        return toHistory(pickup);
    }

    /**
     * Pages the current site's pickups newest first. Optional filters are a date range and a
     * case-insensitive text search over invoice number, customer last name and operator name.
     */
    @Transactional(readOnly = true)
    public PageResponse<PickupHistoryRow> pickupHistory(String q, LocalDate from, LocalDate to, int page, int size) {
        Long siteId = domainSupport.siteId();
        Specification<Pickup> spec = (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            predicates.add(cb.equal(root.get("siteId"), siteId));
            // from counts from its own midnight. to covers its whole day, because the bound is
            // strictly before the next day's midnight.
            if (from != null) { predicates.add(cb.greaterThanOrEqualTo(root.get("pickupDateTime"), from.atStartOfDay())); }
            if (to != null) { predicates.add(cb.lessThan(root.get("pickupDateTime"), to.plusDays(1).atStartOfDay())); }
            if (q != null && !q.isBlank()) {
                String like = "%" + q.toLowerCase() + "%";
                // Joins are added only when searching, and as LEFT joins, so a pickup with no
                // matching customer can still match on its operator name.
                var invoice = root.join("invoice", JoinType.LEFT);
                var customer = invoice.join("customer", JoinType.LEFT);
                predicates.add(cb.or(
                        cb.like(cb.lower(invoice.get("invoiceNumber")), like),
                        cb.like(cb.lower(customer.get("lastName")), like),
                        cb.like(cb.lower(root.get("operatorName")), like)
                ));
            }
            // distinct keeps each pickup once, even if the joins return it more than once.
            query.distinct(true);
            return cb.and(predicates.toArray(Predicate[]::new));
        };
        // Each page entry becomes one row: the first line's row, or a row with an empty
        // designation and quantity 0 when the pickup has no lines. Other lines of the same pickup
        // are not shown.
        return PageResponse.from(pickupRepository.findAll(spec, PageRequest.of(page, size, Sort.by("pickupDateTime").descending()))
                .map(p -> toHistory(p).isEmpty()
                        ? new PickupHistoryRow(p.getId(), p.getPickupDateTime(), p.getInvoice().getInvoiceNumber(), "", 0, p.getInvoice().getCustomer().getFirstName() + " " + p.getInvoice().getCustomer().getLastName(), p.getOperatorName())
                        : toHistory(p).get(0)));
    }

    /**
     * Builds the pickup screen's view of an invoice found by number. For each line, remaining =
     * quantity − quantityPickedUp (4 and 1 give 3). The storage id is null and the label is "Non
     * assigné" when no location is set.
     */
    @Transactional(readOnly = true)
    public InvoiceDtos.InvoicePickupDetailsDto getInvoiceForPickup(String invoiceNumber) {
        var invoice = invoiceService.findByNumber(invoiceNumber);
        
        // We calculate remaining quantity for each line
        var lines = invoice.getLines().stream().map(l -> new InvoiceDtos.InvoicePickupLineDto(
                l.getId(),
                l.getDesignation(),
                l.getBrand(),
                l.getObservation(),
                l.getQuantity(),
                l.getQuantityPickedUp(),
                l.getQuantity() - l.getQuantityPickedUp(),
                l.getUnitPrice(),
                l.getLineTotal(),
                l.getStorageLocation() != null ? l.getStorageLocation().getId() : null,
                l.getStorageLocation() != null ? l.getStorageLocation().getLabel() : "Non assigné"
        )).toList();

        // The customer name is first and last name joined by a space; status and payment status
        // are sent as enum names.
        return new InvoiceDtos.InvoicePickupDetailsDto(
                invoice.getId(),
                invoice.getInvoiceNumber(),
                invoice.getCustomer().getFirstName() + " " + invoice.getCustomer().getLastName(),
                invoice.getCustomer().getPhone(),
                invoice.getStatus().name(),
                invoice.getPaymentStatus().name(),
                invoice.getAmountTtc(),
                invoice.getAmountPaid(),
                invoice.getAmountDue(),
                lines
        );
    }

    /**
     * articleTypeId and articleId are resolved within the current site. A null unitPrice falls
     * back to the latest pricing for that article type.
     */
    public record IroningLineRequest(@NotNull Long articleTypeId, @NotNull Long articleId, @NotNull Integer quantity, BigDecimal unitPrice, String observation) {}
    /**
     * The names are optional: a customer is attached only when firstName and lastName are both
     * non-null. lines must hold at least one entry or applyIroningLines refuses the request.
     */
    public record IroningRequest(Long customerId, String firstName, String lastName, String phone, String notes, @NotNull List<IroningLineRequest> lines) {}
    public record IroningLineResponse(Long id, Long articleTypeId, String articleTypeLabel, Long articleId, String articleLabel, int quantity, BigDecimal unitPrice, BigDecimal lineTotal, String observation) {}
    /**
     * articleCount sums line quantities rather than counting lines; operatorName carries the
     * entity's createdBy.
     */
    public record IroningResponse(Long id, String invoiceNumber, LocalDateTime invoiceDateTime, Long customerId, String customerName, String customerPhone, int articleCount, BigDecimal amountTtc, BigDecimal amountPaid, BigDecimal amountDue, String paymentStatus, String status, String operatorName, String notes, List<IroningLineResponse> lines) {}

    /**
     * Loads every pricing row of the site, newest id first, and takes the first one whose article
     * type matches, so the most recently added price wins. It returns zero when the type has no
     * pricing, and it reloads the list for each line that lacks a price.
     */
    private BigDecimal defaultIroningPrice(Long articleTypeId) {
        return pricingRepository.findBySiteIdOrderByIdDesc(domainSupport.siteId()).stream()
                .filter(p -> p.getArticleType().getId().equals(articleTypeId))
                .findFirst()
                .map(Pricing::getUnitPrice)
                .orElse(BigDecimal.ZERO);
    }

    private void applyIroningLines(IroningInvoice entity, List<IroningLineRequest> lineReqs) {
        if (lineReqs == null || lineReqs.isEmpty()) {
            throw ApiException.badRequest("Au moins un article de repassage est requis");
        }

        // Existing lines are dropped first, so an update replaces the whole line set rather than
        // merging into it.
        entity.getLines().clear();
        for (IroningLineRequest lineReq : lineReqs) {
            // An unknown id, or a category or article of another site, fails the whole request
            // with not found before anything is saved.
            ArticleType type = articleTypeRepository.findByIdAndSiteId(lineReq.articleTypeId(), domainSupport.siteId())
                    .orElseThrow(() -> ApiException.notFound("Catégorie introuvable"));
            Article article = articleRepository.findByIdAndSiteId(lineReq.articleId(), domainSupport.siteId())
                    .orElseThrow(() -> ApiException.notFound("Article introuvable"));

            // An explicit unitPrice, even zero, overrides the pricing table.
            BigDecimal unit = lineReq.unitPrice() != null ? lineReq.unitPrice() : defaultIroningPrice(type.getId());
            IroningInvoiceLine line = new IroningInvoiceLine();
            line.setIroningInvoice(entity);
            line.setArticleType(type);
            line.setArticle(article);
            line.setQuantity(lineReq.quantity());
            line.setUnitPrice(unit);
            // lineTotal is stored rather than derived on read; for example, 3 pieces at 250 give
            // 750.
            line.setLineTotal(unit.multiply(BigDecimal.valueOf(lineReq.quantity())));
            line.setObservation(lineReq.observation());
            entity.getLines().add(line);
        }
        // Totals and payment status must be recomputed after the lines change, or amountTtc would
        // still reflect the old lines.
        recalculateIroning(entity);
    }

    /**
     * amountTtc is the sum of the stored line totals. A new entity has no amountPaid yet, so it is
     * set to zero before the status is derived, which refreshIroningPayment needs for its non-null
     * comparison.
     */
    private void recalculateIroning(IroningInvoice entity) {
        BigDecimal total = entity.getLines().stream()
                .map(IroningInvoiceLine::getLineTotal)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        entity.setAmountTtc(total);
        if (entity.getAmountPaid() == null) {
            entity.setAmountPaid(BigDecimal.ZERO);
        }
        refreshIroningPayment(entity);
    }

    /**
     * Derives the status from amountPaid against amountTtc. With TTC 1000: paid 0 is UNPAID, 400
     * is DEPOSIT with 600 due, and 1000 or more is PAID. Paid zero stays UNPAID even when TTC is
     * zero, because that branch is tested first.
     */
    private void refreshIroningPayment(IroningInvoice entity) {
        if (entity.getAmountPaid().compareTo(BigDecimal.ZERO) <= 0) {
            entity.setPaymentStatus(PaymentStatus.UNPAID);
        } else if (entity.getAmountPaid().compareTo(entity.getAmountTtc()) >= 0) {
            entity.setPaymentStatus(PaymentStatus.PAID);
        } else {
            entity.setPaymentStatus(PaymentStatus.DEPOSIT);
        }
        // amountDue is floored at zero, so a document paid beyond a reduced total shows 0 due
        // rather than a negative amount.
        entity.setAmountDue(entity.getAmountTtc().subtract(entity.getAmountPaid()).max(BigDecimal.ZERO));
    }

    @Transactional
    public IroningResponse createIroning(IroningRequest req) {
        IroningInvoice entity = new IroningInvoice();
        entity.setSiteId(domainSupport.siteId());
        // The number continues from the invoice number of the highest-id ironing invoice, read
        // with no site filter, using the REP prefix.
        entity.setInvoiceNumber(domainSupport.nextNumber("REP", domainSupport.sequenceAfter(ironingRepository.findTopByOrderByIdDesc().map(IroningInvoice::getInvoiceNumber))));
        entity.setInvoiceDateTime(LocalDateTime.now());
        entity.setNotes(req.notes());
        // The status is plain text rather than an enum, and no other method in this class changes
        // it.
        entity.setStatus("VALIDATED");

        // Customer is optional for quick ironing, but can be linked if provided
        if (req.firstName() != null && req.lastName() != null) {
            // findOrCreate receives the typed names and phone, with the other fields null or
            // false, plus the optional customerId.
            entity.setCustomer(customerService.findOrCreate(
                    new CustomerDtos.CustomerRequest(
                            req.firstName(), req.lastName(), req.phone(), null, null, null, false, null),
                    req.customerId()
            ));
        }

        // Lines and totals are applied before the save, so the first insert already carries
        // amounts and status. An empty line list aborts the creation.
        applyIroningLines(entity, req.lines());
        IroningInvoice saved = ironingRepository.save(entity);
        auditService.log("IRONING_INVOICE", "Facture repassage " + saved.getInvoiceNumber(), "IroningInvoice", saved.getId());
        return toIroning(saved);
    }

    /**
     * Replaces the notes (null clears them) and every line; the customer, the number and
     * amountPaid stay as stored. The status is recomputed against the new total: 1000 paid with a
     * new total of 800 becomes PAID with 0 due. No audit entry is written here.
     */
    @Transactional
    public IroningResponse updateIroning(Long id, IroningRequest req) {
        IroningInvoice entity = ironingRepository.findByIdAndSiteIdFetchLines(id, domainSupport.siteId())
                .orElseThrow(() -> ApiException.notFound("Repassage introuvable"));
        entity.setNotes(req.notes());
        applyIroningLines(entity, req.lines());
        return toIroning(ironingRepository.save(entity));
    }

    /**
     * Pages the site's ironing invoices newest first, with an optional date range and a text
     * search.
     */
    @Transactional(readOnly = true)
    public PageResponse<IroningResponse> ironingHistory(String q, LocalDate from, LocalDate to, int page, int size) {
        Long siteId = domainSupport.siteId();
        Specification<IroningInvoice> spec = (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            predicates.add(cb.equal(root.get("siteId"), siteId));
            if (from != null) { predicates.add(cb.greaterThanOrEqualTo(root.get("invoiceDateTime"), from.atStartOfDay())); }
            // The upper date bound covers all of to's day by comparing strictly before the next
            // midnight.
            if (to != null) { predicates.add(cb.lessThan(root.get("invoiceDateTime"), to.plusDays(1).atStartOfDay())); }
            if (q != null && !q.isBlank()) {
                String like = "%" + q.toLowerCase() + "%";
                // Searching joins each line and its article, so an invoice matches if any article
                // label contains the text. That join can repeat an invoice, which distinct then
                // collapses.
                var line = root.join("lines", JoinType.LEFT);
                var article = line.join("article", JoinType.LEFT);
                // A LEFT join on the customer keeps invoices without a customer, which can still
                // match by number or article.
                var customer = root.join("customer", JoinType.LEFT);
                predicates.add(cb.or(
                        cb.like(cb.lower(root.get("invoiceNumber")), like),
                        cb.like(cb.lower(article.get("label")), like),
                        cb.like(cb.lower(customer.get("lastName")), like),
                        cb.like(cb.lower(customer.get("firstName")), like)
                ));
            }
            query.distinct(true);
            return cb.and(predicates.toArray(Predicate[]::new));
        };
        return PageResponse.from(ironingRepository.findAll(spec, PageRequest.of(page, size, Sort.by("invoiceDateTime").descending())).map(this::toIroning));
    }

    @Transactional(readOnly = true)
    public IroningResponse getIroning(Long id) {
        // Loads the invoice together with its lines within the current site; an id from another
        // site gets not found.
        IroningInvoice entity = ironingRepository.findByIdAndSiteIdFetchLines(id, domainSupport.siteId())
                .orElseThrow(() -> ApiException.notFound("Facture de repassage introuvable"));
        return toIroning(entity);
    }

    @Transactional
    public void deleteIroning(Long id) {
        IroningInvoice entity = ironingRepository.findByIdAndSiteId(id, domainSupport.siteId())
                .orElseThrow(() -> ApiException.notFound("Facture de repassage introuvable"));
        // Any amount already paid blocks deletion. Deleting the payments first lowers amountPaid
        // back down through deletePayment.
        if (entity.getAmountPaid().compareTo(BigDecimal.ZERO) > 0) {
            throw ApiException.badRequest("Impossible de supprimer une facture de repassage déjà réglée, même partiellement");
        }
        ironingRepository.delete(entity);
        // The audit reads the number from the deleted entity still in memory and logs the id
        // argument.
        auditService.log("DELETE_IRONING_INVOICE", "Suppression facture repassage " + entity.getInvoiceNumber(), "IroningInvoice", id);
    }

    /**
     * Receipt view: amountPaidThisTime is this single payment, while the three totals describe the
     * whole document.
     */
    public record PaymentReceiptDetailsDto(
            Long paymentId,
            String receiptNumber,
            LocalDateTime paymentDateTime,
            BigDecimal amountPaidThisTime,
            String method,
            String reference,
            String operatorName,
            String notes,
            String documentType,
            String documentNumber,
            BigDecimal totalDocumentAmount,
            BigDecimal totalAmountPaidSoFar,
            BigDecimal remainingAmountDue,
            String customerName,
            String customerPhone
    ) {}

    /**
     * amount always replaces the payment's amount; each other field is applied only when non-null.
     */
    public record PaymentUpdateRequest(@NotNull BigDecimal amount, LocalDateTime paymentDateTime, String method, String reference, String notes) {}
    public record PayableLineDto(String designation, int quantity, BigDecimal unitPrice, BigDecimal lineTotal) {}
    public record PayableDocumentDto(String documentType, Long documentId, String documentNumber, String customerName, String customerPhone, BigDecimal amountTtc, BigDecimal amountPaid, BigDecimal amountDue, String paymentStatus, List<PayableLineDto> lines, List<PaymentResponse> existingPayments) {}
    /**
     * documentType REPASSAGE targets an ironing invoice; any other value, including an unknown
     * one, is handled as a laundry invoice.
     */
    public record PaymentRequest(@NotNull String documentType, @NotNull Long documentId, @NotNull BigDecimal amount, String method, String reference, String notes) {}
    public record PaymentResponse(Long id, LocalDateTime paymentDateTime, String receiptNumber, String documentType, String documentNumber, String customerName, BigDecimal amount, String operatorName, String method, String reference) {}

    @Transactional
    public PaymentResponse createPayment(PaymentRequest req) {
        // Only negatives are rejected; a zero amount still creates a receipt.
        if (req.amount().compareTo(BigDecimal.ZERO) < 0) {
            throw ApiException.badRequest("Le montant encaissé ne peut pas être négatif");
        }
        Payment payment = new Payment();
        payment.setSiteId(domainSupport.siteId());
        // The receipt number continues from the highest-id payment with prefix REC, read without a
        // site filter.
        payment.setReceiptNumber(domainSupport.nextNumber("REC", domainSupport.sequenceAfter(paymentRepository.findTopByOrderByIdDesc().map(Payment::getReceiptNumber))));
        payment.setPaymentDateTime(LocalDateTime.now());
        payment.setAmount(req.amount());
        // The method defaults to CASH when absent.
        payment.setMethod(req.method() == null ? "CASH" : req.method());
        payment.setReference(req.reference());
        payment.setOperatorName(domainSupport.operatorName());
        payment.setNotes(req.notes());

        String documentNumber;
        if ("REPASSAGE".equals(req.documentType())) {
            IroningInvoice ironing = ironingRepository.findByIdAndSiteIdFetchLines(req.documentId(), domainSupport.siteId())
                    .orElseThrow(() -> ApiException.notFound("Facture de repassage introuvable"));
            // A payment may not exceed amountDue: with 600 due, 700 is rejected and 600 is
            // accepted, which then makes the invoice PAID.
            if (req.amount().compareTo(ironing.getAmountDue()) > 0) throw ApiException.badRequest("Le montant encaissé dépasse le reste à payer");
            payment.setIroningInvoice(ironing);
            // The customer is copied from the document. For an ironing invoice without a customer
            // it stays null, which the mappers show as an empty name.
            payment.setCustomer(ironing.getCustomer());
            // amountPaid is raised before refreshIroningPayment, so the status and the due amount
            // include this payment.
            ironing.setAmountPaid(ironing.getAmountPaid().add(req.amount()));
            refreshIroningPayment(ironing);
            documentNumber = ironing.getInvoiceNumber();
        } else {
            // The laundry invoice is loaded through invoiceService.find, and its status and due
            // amount are recomputed by invoiceService.refreshPayment.
            Invoice invoice = invoiceService.find(req.documentId());
            if (req.amount().compareTo(invoice.getAmountDue()) > 0) throw ApiException.badRequest("Le montant encaissé dépasse le reste à payer");
            payment.setInvoice(invoice);
            payment.setCustomer(invoice.getCustomer());
            invoice.setAmountPaid(invoice.getAmountPaid().add(req.amount()));
            invoiceService.refreshPayment(invoice);
            documentNumber = invoice.getInvoiceNumber();
        }

        // The payment is saved after the document update; the document itself is not saved
        // explicitly here.
        Payment saved = paymentRepository.save(payment);
        auditService.log("PAYMENT", "Règlement " + saved.getReceiptNumber() + " " + documentNumber, "Payment", saved.getId());
        return toPayment(saved);
    }

    /**
     * Returns laundry (LAVAGE) documents first, then ironing (REPASSAGE) ones, each with its lines
     * and its earlier payments, oldest first.
     */
    @Transactional(readOnly = true)
    public List<PayableDocumentDto> searchInvoicesForPayment(String q) {
        List<PayableDocumentDto> results = new ArrayList<>();
        
        // Search in lavage
        List<Invoice> invoices = invoiceService.searchInvoices(q);
        for (Invoice invoice : invoices) {
            List<PayableLineDto> lines = invoice.getLines().stream()
                    .map(l -> new PayableLineDto(l.getDesignation(), l.getQuantity(), l.getUnitPrice(), l.getLineTotal()))
                    .toList();
            // One payment query runs per matching invoice, so the cost grows with the number of
            // matches.
            List<PaymentResponse> existingPayments = paymentRepository.findByInvoiceIdOrderByPaymentDateTimeAsc(invoice.getId()).stream().map(this::toPayment).toList();
            results.add(new PayableDocumentDto(
                "LAVAGE", invoice.getId(), invoice.getInvoiceNumber(),
                invoice.getCustomer().getFirstName() + " " + invoice.getCustomer().getLastName(),
                invoice.getCustomer().getPhone(),
                invoice.getAmountTtc(), invoice.getAmountPaid(), invoice.getAmountDue(),
                invoice.getPaymentStatus().name(), lines, existingPayments
            ));
        }

        // Search in repassage
        if (q != null && !q.isBlank()) {
            List<IroningInvoice> ironingInvoices = ironingRepository.searchForPayment(domainSupport.siteId(), q);
            for (IroningInvoice ironing : ironingInvoices) {
                List<PayableLineDto> lines = ironing.getLines().stream()
                        .map(l -> new PayableLineDto(l.getArticle().getLabel(), l.getQuantity(), l.getUnitPrice(), l.getLineTotal()))
                        .toList();
                List<PaymentResponse> existingPayments = paymentRepository.findByIroningInvoiceIdOrderByPaymentDateTimeAsc(ironing.getId()).stream().map(this::toPayment).toList();
                // Ironing customers are optional, so name and phone fall back to empty strings.
                String customerName = ironing.getCustomer() == null ? "" : ironing.getCustomer().getFirstName() + " " + ironing.getCustomer().getLastName();
                String customerPhone = ironing.getCustomer() == null ? "" : ironing.getCustomer().getPhone();
                results.add(new PayableDocumentDto(
                    "REPASSAGE", ironing.getId(), ironing.getInvoiceNumber(),
                    customerName, customerPhone,
                    ironing.getAmountTtc(), ironing.getAmountPaid(), ironing.getAmountDue(),
                    ironing.getPaymentStatus().name(), lines, existingPayments
                ));
            }
        }

        return results;
    }

    /**
     * The totals are read from the document's current state, so reprinting an older receipt shows
     * the present amount paid and due, not the values at payment time.
     */
    @Transactional(readOnly = true)
    public PaymentReceiptDetailsDto getPaymentReceipt(Long paymentId) {
        Payment payment = paymentRepository.findByIdAndSiteId(paymentId, domainSupport.siteId())
                .orElseThrow(() -> ApiException.notFound("Reçu de règlement introuvable"));

        String documentType;
        String documentNumber;
        BigDecimal totalDocumentAmount;
        BigDecimal totalAmountPaidSoFar;
        BigDecimal remainingAmountDue;

        // A payment linked to an ironing invoice is REPASSAGE; otherwise it must carry a laundry
        // invoice, or the getter calls below fail.
        if (payment.getIroningInvoice() != null) {
            IroningInvoice ironing = payment.getIroningInvoice();
            documentType = "REPASSAGE";
            documentNumber = ironing.getInvoiceNumber();
            totalDocumentAmount = ironing.getAmountTtc();
            totalAmountPaidSoFar = ironing.getAmountPaid();
            remainingAmountDue = ironing.getAmountDue();
        } else {
            var invoice = payment.getInvoice();
            documentType = "LAVAGE";
            documentNumber = invoice.getInvoiceNumber();
            totalDocumentAmount = invoice.getAmountTtc();
            totalAmountPaidSoFar = invoice.getAmountPaid();
            remainingAmountDue = invoice.getAmountDue();
        }

        return new PaymentReceiptDetailsDto(
                payment.getId(), payment.getReceiptNumber(), payment.getPaymentDateTime(),
                payment.getAmount(), payment.getMethod(), payment.getReference(),
                payment.getOperatorName(), payment.getNotes(),
                documentType, documentNumber, totalDocumentAmount, totalAmountPaidSoFar, remainingAmountDue,
                payment.getCustomer() == null ? "" : payment.getCustomer().getFirstName() + " " + payment.getCustomer().getLastName(),
                payment.getCustomer() == null ? "" : payment.getCustomer().getPhone()
        );
    }

    /**
     * Pages the site's payments newest first. The text search matches the receipt number, either
     * document's number, or the customer's first or last name.
     */
    @Transactional(readOnly = true)
    public PageResponse<PaymentResponse> payments(String q, LocalDate from, LocalDate to, int page, int size) {
        Long siteId = domainSupport.siteId();
        Specification<Payment> spec = (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            predicates.add(cb.equal(root.get("siteId"), siteId));
            if (from != null) { predicates.add(cb.greaterThanOrEqualTo(root.get("paymentDateTime"), from.atStartOfDay())); }
            if (to != null) { predicates.add(cb.lessThan(root.get("paymentDateTime"), to.plusDays(1).atStartOfDay())); }
            if (q != null && !q.isBlank()) {
                String like = "%" + q.toLowerCase() + "%";
                // Both document joins are LEFT, because a payment carries only one kind of
                // document and an inner join would drop the payments of the other kind.
                var invoice = root.join("invoice", JoinType.LEFT);
                var ironingInvoice = root.join("ironingInvoice", JoinType.LEFT);
                var customer = root.join("customer", JoinType.LEFT);
                predicates.add(cb.or(
                        cb.like(cb.lower(root.get("receiptNumber")), like),
                        cb.like(cb.lower(invoice.get("invoiceNumber")), like),
                        cb.like(cb.lower(ironingInvoice.get("invoiceNumber")), like),
                        cb.like(cb.lower(customer.get("lastName")), like),
                        cb.like(cb.lower(customer.get("firstName")), like)
                ));
            }
            return cb.and(predicates.toArray(Predicate[]::new));
        };
        return PageResponse.from(paymentRepository.findAll(spec, PageRequest.of(page, size, Sort.by("paymentDateTime").descending())).map(this::toPayment));
    }

    @Transactional
    public PaymentResponse updatePayment(Long id, PaymentUpdateRequest req) {
        Payment payment = paymentRepository.findByIdAndSiteId(id, domainSupport.siteId())
                .orElseThrow(() -> ApiException.notFound("Règlement introuvable"));
        
        BigDecimal oldAmount = payment.getAmount();
        BigDecimal newAmount = req.amount();
        if (newAmount.compareTo(BigDecimal.ZERO) < 0) {
            throw ApiException.badRequest("Le montant encaissé ne peut pas être négatif");
        }
        
        // The old amount is swapped for the new one in the document's amountPaid. Example: paid
        // 800 including this 300, TTC 1000; a new amount of 500 gives 1000 and passes, while 600
        // gives 1100 and is refused.
        if (payment.getIroningInvoice() != null) {
            // The ironing invoice is reloaded by id within the current site before its totals are
            // adjusted.
            IroningInvoice ironing = ironingRepository.findByIdAndSiteIdFetchLines(payment.getIroningInvoice().getId(), domainSupport.siteId())
                    .orElseThrow(() -> ApiException.notFound("Facture de repassage introuvable"));
            
            // Check that the adjusted total paid does not exceed the invoice total
            BigDecimal adjustedAmountPaid = ironing.getAmountPaid().subtract(oldAmount).add(newAmount);
            if (adjustedAmountPaid.compareTo(ironing.getAmountTtc()) > 0) {
                throw ApiException.badRequest("Le montant total payé dépasserait le montant TTC de la facture de repassage");
            }
            
            ironing.setAmountPaid(adjustedAmountPaid);
            refreshIroningPayment(ironing);
        } else {
            // The laundry invoice comes straight from the payment's association and is not
            // reloaded.
            var invoice = payment.getInvoice();
            BigDecimal adjustedAmountPaid = invoice.getAmountPaid().subtract(oldAmount).add(newAmount);
            if (adjustedAmountPaid.compareTo(invoice.getAmountTtc()) > 0) {
                throw ApiException.badRequest("Le montant total payé dépasserait le montant TTC de la facture");
            }
            
            invoice.setAmountPaid(adjustedAmountPaid);
            invoiceService.refreshPayment(invoice);
        }
        
        // The payment's own fields change only after the document check has passed, so a refused
        // edit leaves both untouched.
        payment.setAmount(newAmount);
        // Null optional fields keep their stored values, so none of them can be cleared through
        // this request.
        if (req.paymentDateTime() != null) {
            payment.setPaymentDateTime(req.paymentDateTime());
        }
        if (req.method() != null) {
            payment.setMethod(req.method());
        }
        if (req.reference() != null) {
            payment.setReference(req.reference());
        }
        if (req.notes() != null) {
            payment.setNotes(req.notes());
        }
        
        Payment saved = paymentRepository.save(payment);
        auditService.log("UPDATE_PAYMENT", "Modification reçu " + saved.getReceiptNumber(), "Payment", saved.getId());
        return toPayment(saved);
    }

    @Transactional
    public void deletePayment(Long id) {
        Payment payment = paymentRepository.findByIdAndSiteId(id, domainSupport.siteId())
                .orElseThrow(() -> ApiException.notFound("Règlement introuvable"));
        
        String documentNumber;
        if (payment.getIroningInvoice() != null) {
            IroningInvoice ironing = ironingRepository.findByIdAndSiteIdFetchLines(payment.getIroningInvoice().getId(), domainSupport.siteId())
                    .orElseThrow(() -> ApiException.notFound("Facture de repassage introuvable"));
            // The subtraction is floored at zero, so amountPaid never goes negative: 300 paid
            // minus a 300 payment gives 0 and UNPAID.
            ironing.setAmountPaid(ironing.getAmountPaid().subtract(payment.getAmount()).max(BigDecimal.ZERO));
            refreshIroningPayment(ironing);
            documentNumber = ironing.getInvoiceNumber();
        } else {
            var invoice = payment.getInvoice();
            invoice.setAmountPaid(invoice.getAmountPaid().subtract(payment.getAmount()).max(BigDecimal.ZERO));
            invoiceService.refreshPayment(invoice);
            documentNumber = invoice.getInvoiceNumber();
        }
        
        // Document totals are adjusted before the payment is removed, and the audit reads the
        // receipt number from the deleted instance.
        paymentRepository.delete(payment);
        auditService.log("DELETE_PAYMENT", "Annulation reçu " + payment.getReceiptNumber() + " " + documentNumber, "Payment", id);
    }

    /**
     * changeReturned is optional: it defaults to zero on creation and to the stored value on
     * update.
     */
    public record WalletRequest(@NotNull Long customerId, @NotNull BigDecimal amountGiven, BigDecimal changeReturned, String notes) {}
    public record WalletResponse(Long id, String referenceNumber, Long customerId, String customerName, String customerPhone, LocalDateTime entryDateTime, BigDecimal amountGiven, BigDecimal changeReturned, BigDecimal remainingToReturn, String operatorName, String notes) {}

    /**
     * Records cash handed over by a customer and the change given back: netCollected = amountGiven
     * − changeReturned, so 5000 given with 1500 returned stores 3500. Change above the amount
     * given is refused.
     */
    @Transactional
    public WalletResponse createWallet(WalletRequest req) {
        Customer customer = customerService.find(req.customerId());
        BigDecimal amountGiven = req.amountGiven();
        BigDecimal changeReturned = req.changeReturned() != null ? req.changeReturned() : BigDecimal.ZERO;

        if (changeReturned.compareTo(amountGiven) > 0) {
            throw ApiException.badRequest("Le montant rendu ne peut pas dépasser le montant dû initial");
        }
        
        WalletEntry entry = new WalletEntry();
        entry.setSiteId(domainSupport.siteId());
        // The reference number continues from the highest-id wallet entry with prefix WAL.
        entry.setReferenceNumber(domainSupport.nextNumber("WAL", domainSupport.sequenceAfter(walletRepository.findTopByOrderByIdDesc().map(WalletEntry::getReferenceNumber))));
        entry.setCustomer(customer);
        entry.setEntryDateTime(LocalDateTime.now());
        entry.setAmountGiven(amountGiven);
        entry.setChangeReturned(changeReturned);
        entry.setNetCollected(amountGiven.subtract(changeReturned));
        entry.setOperatorName(domainSupport.operatorName());
        entry.setNotes(req.notes());
        
        WalletEntry saved = walletRepository.save(entry);
        auditService.log("CREATE_WALLET", "Portefeuille " + saved.getReferenceNumber() + " pour client " + customer.getPhone(), "WalletEntry", saved.getId());
        return toWallet(saved);
    }

    /**
     * Null amounts keep their stored values. The same rule, change not above the amount given, is
     * applied to the merged values before netCollected is recomputed.
     */
    @Transactional
    public WalletResponse updateWallet(Long id, WalletRequest req) {
        WalletEntry entry = walletRepository.findByIdAndSiteId(id, domainSupport.siteId())
                .orElseThrow(() -> ApiException.notFound("Entrée portefeuille introuvable"));

        BigDecimal newChangeReturned = req.changeReturned() != null ? req.changeReturned() : entry.getChangeReturned();
        BigDecimal amountGiven = req.amountGiven() != null ? req.amountGiven() : entry.getAmountGiven();

        if (newChangeReturned.compareTo(amountGiven) > 0) {
            throw ApiException.badRequest("Le montant rendu ne peut pas dépasser le montant dû");
        }

        entry.setAmountGiven(amountGiven);
        entry.setChangeReturned(newChangeReturned);
        entry.setNetCollected(amountGiven.subtract(newChangeReturned));
        // Notes change only when a non-null value is sent.
        if (req.notes() != null) {
            entry.setNotes(req.notes());
        }

        WalletEntry saved = walletRepository.save(entry);
        auditService.log("UPDATE_WALLET", "Mise à jour portefeuille " + saved.getReferenceNumber(), "WalletEntry", saved.getId());
        return toWallet(saved);
    }

    /**
     * Removes the entry with no balance check, then writes the audit using its in-memory reference
     * number.
     */
    @Transactional
    public void deleteWallet(Long id) {
        WalletEntry entry = walletRepository.findByIdAndSiteId(id, domainSupport.siteId())
                .orElseThrow(() -> ApiException.notFound("Entrée portefeuille introuvable"));
        walletRepository.delete(entry);
        auditService.log("DELETE_WALLET", "Suppression portefeuille " + entry.getReferenceNumber(), "WalletEntry", id);
    }

    /**
     * Pages the site's wallet entries by entry time, newest first, with an optional text search.
     */
    @Transactional(readOnly = true)
    public PageResponse<WalletResponse> wallets(String q, int page, int size) {
        Long siteId = domainSupport.siteId();
        Specification<WalletEntry> spec = (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            predicates.add(cb.equal(root.get("siteId"), siteId));
            if (q != null && !q.isBlank()) {
                String like = "%" + q.toLowerCase() + "%";
                var customer = root.join("customer", JoinType.LEFT);
                predicates.add(cb.or(
                        cb.like(cb.lower(root.get("referenceNumber")), like),
                        cb.like(cb.lower(customer.get("lastName")), like),
                        cb.like(cb.lower(customer.get("firstName")), like),
                        cb.like(customer.get("phone"), like)
                ));
            }
            return cb.and(predicates.toArray(Predicate[]::new));
        };
        return PageResponse.from(walletRepository.findAll(spec, PageRequest.of(page, size, Sort.by("entryDateTime").descending())).map(this::toWallet));
    }

    /**
     * remaining is recomputed as amountGiven − changeReturned, the same value stored as
     * netCollected. The entry must have a customer, since its fields are read without a null
     * check.
     */
    private WalletResponse toWallet(WalletEntry w) {
        Customer c = w.getCustomer();
        BigDecimal remaining = w.getAmountGiven().subtract(w.getChangeReturned());
        return new WalletResponse(w.getId(), w.getReferenceNumber(), c.getId(), c.getFirstName() + " " + c.getLastName(), c.getPhone(), w.getEntryDateTime(), w.getAmountGiven(), w.getChangeReturned(), remaining, w.getOperatorName(), w.getNotes());
    }

    /**
     * invoiceLineId is optional: with it, one line moves; without it, every line of the invoice
     * moves to the location.
     */
    public record StorageRequest(@NotNull Long invoiceId, Long invoiceLineId, @NotNull Long locationId) {}

    /**
     * Sets the storage location on invoice lines, and the location must belong to the current
     * site. No save is called, so the change depends on the loaded lines being managed within this
     * transaction. Assigning again overwrites the previous location.
     */
    @Transactional
    public void assignStorage(StorageRequest req) {
        Invoice invoice = invoiceService.find(req.invoiceId());
        StorageLocation location = locationRepository.findByIdAndSiteId(req.locationId(), domainSupport.siteId())
                .orElseThrow(() -> ApiException.notFound("Emplacement introuvable"));

        if (req.invoiceLineId() != null) {
            InvoiceLine line = invoice.getLines().stream().filter(l -> l.getId().equals(req.invoiceLineId())).findFirst()
                    .orElseThrow(() -> ApiException.notFound("Ligne introuvable"));
            line.setStorageLocation(location);
        } else {
            invoice.getLines().forEach(line -> line.setStorageLocation(location));
        }
        
        auditService.log("STORAGE", "Rangement " + location.getLabel() + " pour facture " + invoice.getInvoiceNumber(), "Invoice", invoice.getId());
    }

    private CatalogDtos.LocationResponse toLocation(StorageLocation l) { return new CatalogDtos.LocationResponse(l.getId(), l.getRowCode(), l.getLabel(), l.isActive()); }

    @Transactional(readOnly = true)
    public List<CatalogDtos.LocationResponse> getLocations() {
        // Only the active locations of the current site are listed, in the order the repository
        // returns them.
        return locationRepository.findBySiteIdAndActiveTrue(domainSupport.siteId()).stream().map(this::toLocation).toList();
    }

    /**
     * Builds one row per pickup line, each sharing the pickup's id, time, invoice number, customer
     * name and operator. A null or empty line list gives an empty list, which pickupHistory
     * replaces with a placeholder. The invoice and its customer must be present, since the name is
     * built first.
     */
    private List<PickupHistoryRow> toHistory(Pickup pickup) {
        String customer = pickup.getInvoice().getCustomer().getFirstName() + " " + pickup.getInvoice().getCustomer().getLastName();
        if (pickup.getLines() == null || pickup.getLines().isEmpty()) {
            return List.of();
        }
        return pickup.getLines().stream()
                .map(line -> new PickupHistoryRow(pickup.getId(), pickup.getPickupDateTime(), pickup.getInvoice().getInvoiceNumber(), line.getDesignation(), line.getQuantity(), customer, pickup.getOperatorName()))
                .toList();
    }

    /**
     * Both the article type and the article must be set on the line, as their ids and labels are
     * read directly.
     */
    private IroningLineResponse toIroningLine(IroningInvoiceLine l) {
        return new IroningLineResponse(l.getId(), l.getArticleType().getId(), l.getArticleType().getLabel(), l.getArticle().getId(), l.getArticle().getLabel(), l.getQuantity(), l.getUnitPrice(), l.getLineTotal(), l.getObservation());
    }

    /**
     * The customer is optional: name and phone fall back to empty strings and the id to null.
     * articleCount sums quantities, so lines of 3 and 2 give 5, and operatorName is filled from
     * createdBy.
     */
    private IroningResponse toIroning(IroningInvoice e) {
        String customerName = e.getCustomer() == null ? "" : e.getCustomer().getFirstName() + " " + e.getCustomer().getLastName();
        String customerPhone = e.getCustomer() == null ? "" : e.getCustomer().getPhone();
        Long customerId = e.getCustomer() == null ? null : e.getCustomer().getId();
        List<IroningLineResponse> lineResponses = e.getLines().stream().map(this::toIroningLine).toList();
        int articleCount = e.getLines().stream().mapToInt(IroningInvoiceLine::getQuantity).sum();
        return new IroningResponse(e.getId(), e.getInvoiceNumber(), e.getInvoiceDateTime(), customerId, customerName, customerPhone, articleCount, e.getAmountTtc(), e.getAmountPaid(), e.getAmountDue(), e.getPaymentStatus().name(), e.getStatus(), e.getCreatedBy(), e.getNotes(), lineResponses);
    }

    /**
     * The document type and number come from the ironing invoice when one is set, otherwise from
     * the laundry invoice; a missing customer yields an empty name.
     */
    private PaymentResponse toPayment(Payment p) {
        boolean isIroning = p.getIroningInvoice() != null;
        String documentType = isIroning ? "REPASSAGE" : "LAVAGE";
        String documentNumber = isIroning ? p.getIroningInvoice().getInvoiceNumber() : p.getInvoice().getInvoiceNumber();

        return new PaymentResponse(p.getId(), p.getPaymentDateTime(), p.getReceiptNumber(), documentType, documentNumber, p.getCustomer() == null ? "" : p.getCustomer().getFirstName() + " " + p.getCustomer().getLastName(), p.getAmount(), p.getOperatorName(), p.getMethod(), p.getReference());
    }
}
