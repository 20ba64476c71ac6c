/*
 * Holds Spring Data queries over customers, each one filtered by a site id. They find one customer
 * by id, the site's highest-id customer, and the customers created within a time range.
 */
package com.rennorex.domain.customer;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface CustomerRepository extends JpaRepository<Customer, Long>, JpaSpecificationExecutor<Customer> {

    Optional<Customer> findByIdAndSiteId(Long id, Long siteId);

    /**
     * Empty when the site has no customers. Otherwise it returns the row with the largest
     * generated id.
     */
    Optional<Customer> findTopBySiteIdOrderByIdDesc(Long siteId);

    List<Customer> findBySiteIdAndCreatedAtBetween(Long siteId, Instant start, Instant end);
}
