/*
 * Manages percentage discounts for the current site: a paged search by name, create, update and
 * delete with audit logging, and choosing the one discount that applies to a customer. Lookups and
 * writes take the site id from domainSupport. Customer ids are checked against that site before
 * they are stored. toDto resolves a display name for each result through the customer repository,
 * so every returned row costs one customer lookup when it names a customer.
 */
package com.rennorex.modules.discount;

import com.rennorex.common.dto.PageResponse;
import com.rennorex.common.exception.ApiException;
import com.rennorex.domain.customer.CustomerRepository;
import com.rennorex.domain.discount.Discount;
import com.rennorex.domain.discount.DiscountRepository;
import com.rennorex.modules.audit.AuditService;
import com.rennorex.modules.common.DomainSupport;
import com.rennorex.modules.discount.dto.DiscountDtos;

import jakarta.persistence.criteria.Predicate;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class DiscountService {
    private final DiscountRepository discountRepository;
    private final CustomerRepository customerRepository;
    private final DomainSupport domainSupport;
    private final AuditService auditService;

    public DiscountService(DiscountRepository discountRepository, CustomerRepository customerRepository,
                           DomainSupport domainSupport, AuditService auditService) {
        this.discountRepository = discountRepository;
        this.customerRepository = customerRepository;
        this.domainSupport = domainSupport;
        this.auditService = auditService;
    }

    public PageResponse<DiscountDtos.DiscountResponse> searchDiscounts(String q, int page, int size) {
        Long siteId = domainSupport.siteId();

        // The site predicate is always added, so results stay within one site; the name filter is
        // a case-insensitive substring match added only for a non-blank q, so q "Noel" matches a
        // name such as "Remise noel".
        Specification<Discount> spec = (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            predicates.add(cb.equal(root.get("siteId"), siteId));

            if (q != null && !q.isBlank()) {
                predicates.add(cb.like(cb.lower(root.get("name")), "%" + q.toLowerCase() + "%"));
            }

            return cb.and(predicates.toArray(Predicate[]::new));
        };

        // page is zero-based as in PageRequest.of, and no sort is given, so row order is left to
        // the database.
        return PageResponse.from(discountRepository.findAll(spec, PageRequest.of(page, size))
                .map(this::toDto));
    }

    /**
     * Returns the winning discount, or null when no candidate passes isActive. Boolean ordering
     * puts false before true, so max prefers a customer-specific discount over a global one even
     * at a lower rate: a global 15% and a customer 5% yield the 5%. Among discounts of the same
     * kind, the highest rate wins.
     */
    public DiscountDtos.DiscountResponse findActiveDiscountForCustomer(Long customerId) {
        Long siteId = domainSupport.siteId();
        // On récupère tout ce qui touche à ce client + les globales du site
        List<Discount> candidates = discountRepository.findActiveDiscountsForCustomer(siteId, customerId, LocalDate.now());

        // LOGIQUE DE PRIORITÉ :
        // 1. Les remises spécifiques au client l'emportent sur les globales
        // 2. En cas d'égalité, on prend le taux le plus haut
        return candidates.stream()
                .filter(Discount::isActive)
                .max(Comparator.comparing((Discount d) -> d.getCustomerId() != null)
                        .thenComparing(Discount::getRate))
                .map(this::toDto)
                .orElse(null);
    }

    @Transactional
    public DiscountDtos.DiscountResponse createDiscount(DiscountDtos.DiscountRequest req) {
        Long siteId = domainSupport.siteId();
        Discount d = new Discount();
        d.setSiteId(siteId);
        // siteCustomerId throws not-found when the id does not resolve within the current site, so
        // a discount can never point at another site's customer.
        d.setCustomerId(siteCustomerId(req.customerId())); // Null si globale
        d.setName(req.name());
        d.setRate(req.rate());
        d.setStartDate(req.startDate());
        d.setEndDate(req.endDate());
        // Stores the name of the authenticated principal, which requires an authentication in the
        // security context.
        d.setCreatedBy(SecurityContextHolder.getContext().getAuthentication().getName());

        // Auditing happens after save so the generated id and stored values go into the log entry.
        Discount saved = discountRepository.save(d);
        auditService.log("CREATE_DISCOUNT", "Création réduction: " + saved.getName() + " (" + saved.getRate() + "%)",
                "Discount", saved.getId());
        return toDto(saved);
    }

    @Transactional
    public DiscountDtos.DiscountResponse updateDiscount(Long id, DiscountDtos.DiscountRequest req) {
        // findById is scoped to the current site, so an id from another site gives not-found.
        // siteId and createdBy are left as they were.
        Discount d = findById(id);
        d.setName(req.name());
        d.setRate(req.rate());
        d.setStartDate(req.startDate());
        d.setEndDate(req.endDate());
        d.setCustomerId(siteCustomerId(req.customerId()));

        Discount updated = discountRepository.save(d);
        auditService.log("UPDATE_DISCOUNT", "Modification réduction ID: " + id, "Discount", id);
        return toDto(updated);
    }

    @Transactional
    public void deleteDiscount(Long id) {
        // The audit entry uses the id from the request because the entity has already been
        // removed.
        Discount d = findById(id);
        discountRepository.delete(d);
        auditService.log("DELETE_DISCOUNT", "Suppression réduction ID: " + id, "Discount", id);
    }

    /**
     * Shared by update and delete, so both reject ids outside the current site with a not-found
     * ApiException.
     */
    private Discount findById(Long id) {
        return discountRepository.findByIdAndSiteId(id, domainSupport.siteId())
                .orElseThrow(() -> ApiException.notFound("Réduction introuvable"));
    }

    /** Le client d'une remise doit appartenir au site courant. */
    private Long siteCustomerId(Long customerId) {
        // Only checks that the customer exists; the method returns the id it was given, not the
        // loaded customer.
        if (customerId != null) {
            customerRepository.findByIdAndSiteId(customerId, domainSupport.siteId())
                    .orElseThrow(() -> ApiException.notFound("Client introuvable"));
        }
        return customerId;
    }

    private DiscountDtos.DiscountResponse toDto(Discount d) {
        // GLOBAL marks a discount with no customer. A customer id that no longer resolves within
        // the discount's own site shows as "Client Inconnu" rather than failing the whole
        // response.
        String customerName = "GLOBAL";
        if (d.getCustomerId() != null) {
            customerName = customerRepository.findByIdAndSiteId(d.getCustomerId(), d.getSiteId())
                    .map(c -> c.getFirstName() + " " + c.getLastName())
                    .orElse("Client Inconnu");
        }

        return new DiscountDtos.DiscountResponse(
                d.getId(), d.getCustomerId(), customerName, d.getName(), d.getRate(),
                d.getStartDate(), d.getEndDate(), d.isActive(), d.getCreatedBy()
        );
    }
}
