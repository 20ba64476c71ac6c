/*
 * Manages the customers of the current site: paged search, lookup, creation with a generated CLI
 * number, update and deletion, each mapped to response records. Every read and write is scoped to
 * the site id from DomainSupport, so ids that belong to another site are reported as not found.
 * findOrCreate either returns an existing customer or saves a new one built from the request.
 */
package com.rennorex.modules.customer;

import com.rennorex.common.dto.PageResponse;
import com.rennorex.common.exception.ApiException;
import com.rennorex.domain.customer.Customer;
import com.rennorex.domain.customer.CustomerRepository;
import com.rennorex.modules.audit.AuditService;
import com.rennorex.modules.common.DomainSupport;
import com.rennorex.modules.customer.dto.CustomerDtos.CustomerRequest;
import com.rennorex.modules.customer.dto.CustomerDtos.CustomerResponse;

import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CustomerService {

    private final CustomerRepository repository;
    private final DomainSupport domainSupport;
    private final AuditService auditService;

    public CustomerService(CustomerRepository repository, DomainSupport domainSupport, AuditService auditService) {
        this.repository = repository;
        this.domainSupport = domainSupport;
        this.auditService = auditService;
    }

    @Transactional(readOnly = true)
    public PageResponse<CustomerResponse> search(String q, Boolean blacklisted, int page, int size) {
        // The site id is read once, before the specification lambda, which runs later when the
        // repository builds the query.
        Long siteId = domainSupport.siteId();
        Specification<Customer> spec = (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            predicates.add(cb.equal(root.get("siteId"), siteId));
            // Only TRUE narrows the result to blacklisted customers; FALSE and null both leave
            // every customer of the site in the result.
            if (Boolean.TRUE.equals(blacklisted)) {
                predicates.add(cb.isTrue(root.get("blacklisted")));
            }
            if (q != null && !q.isBlank()) {
                // The search text is lowercased and wrapped in %, so 12 matches any first name,
                // last name, phone or customer number containing 12, compared through lower(field)
                // LIKE '%12%' with the four fields ORed together.
                String like = "%" + q.toLowerCase() + "%";
                predicates.add(cb.or(
                        cb.like(cb.lower(root.get("firstName")), like),
                        cb.like(cb.lower(root.get("lastName")), like),
                        cb.like(cb.lower(root.get("phone")), like),
                        cb.like(cb.lower(root.get("customerNumber")), like)));
            }
            // All collected predicates are ANDed, so with no filters only the site condition
            // applies.
            return cb.and(predicates.toArray(Predicate[]::new));
        };
        // PageRequest.of rejects a negative page or a size below 1, and page is zero-based.
        return PageResponse.from(repository.findAll(spec, PageRequest.of(page, size)).map(this::toDto));
    }

    @Transactional(readOnly = true)
    public CustomerResponse get(Long id) {
        return toDto(find(id));
    }

    @Transactional
    public CustomerResponse create(CustomerRequest req) {
        Customer c = new Customer();
        c.setSiteId(domainSupport.siteId());
        // The sequence follows the site's last customer number, so after CLI-...-00041 comes 00042.
        c.setCustomerNumber(domainSupport.nextNumber("CLI", domainSupport.sequenceAfter(
                repository.findTopBySiteIdOrderByIdDesc(domainSupport.siteId()).map(Customer::getCustomerNumber))));
        apply(c, req);
        Customer saved = repository.save(c);
        // The audit entry is logged after save so the generated id is available for it.
        auditService.log("CREATE_CUSTOMER", "Création client " + saved.getLastName(), "Customer", saved.getId());
        return toDto(saved);
    }

    @Transactional
    public CustomerResponse update(Long id, CustomerRequest req) {
        Customer c = find(id);
        // apply overwrites every field, so fields left out of the request become null and a
        // missing blacklisted flag clears the blacklist.
        apply(c, req);
        return toDto(repository.save(c));
    }

    @Transactional
    public void delete(Long id) {
        // Deletion goes through find, so deleting another site's customer fails as not found
        // instead of deleting it.
        repository.delete(find(id));
    }

    public Customer find(Long id) {
        return repository.findByIdAndSiteId(id, domainSupport.siteId())
                .orElseThrow(() -> ApiException.notFound("Client introuvable"));
    }

    /**
     * A given customerId wins and the request is ignored; otherwise a new customer is numbered
     * exactly as in create, but no audit entry is written.
     */
    public Customer findOrCreate(CustomerRequest req, Long customerId) {
        if (customerId != null) {
            return find(customerId);
        }
        Customer c = new Customer();
        c.setSiteId(domainSupport.siteId());
        c.setCustomerNumber(domainSupport.nextNumber("CLI", domainSupport.sequenceAfter(
                repository.findTopBySiteIdOrderByIdDesc(domainSupport.siteId()).map(Customer::getCustomerNumber))));
        apply(c, req);
        return repository.save(c);
    }

    private void apply(Customer c, CustomerRequest req) {
        c.setFirstName(req.firstName());
        c.setLastName(req.lastName());
        c.setPhone(req.phone());
        c.setPhoneSecondary(req.phoneSecondary());
        c.setEmail(req.email());
        c.setAddress(req.address());
        // A null blacklisted value counts as false.
        c.setBlacklisted(Boolean.TRUE.equals(req.blacklisted()));
        c.setBlacklistReason(req.blacklistReason());
    }

    private CustomerResponse toDto(Customer c) {
        return new CustomerResponse(c.getId(), c.getCustomerNumber(), c.getFirstName(), c.getLastName(),
                c.getPhone(), c.getPhoneSecondary(), c.getEmail(), c.getAddress(),
                c.isBlacklisted(), c.getBlacklistReason(), c.getCreatedBy(), c.getCreatedAt());
    }
}
