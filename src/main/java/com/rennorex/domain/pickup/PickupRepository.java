/*
 * Repository for pickups, with a per-site date-window finder and a paged specification search.
 */
package com.rennorex.domain.pickup;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface PickupRepository extends JpaRepository<Pickup, Long>, JpaSpecificationExecutor<Pickup> {
    /**
     * Between includes both bounds, unlike the half-open windows of the pickup line queries.
     */
    List<Pickup> findBySiteIdAndPickupDateTimeBetween(Long siteId, LocalDateTime start, LocalDateTime end);

    /**
     * Loads each pickup's invoice and that invoice's customer with the page, instead of one lazy
     * load per row.
     */
    @EntityGraph(attributePaths = {"invoice", "invoice.customer"})
    @Override
    Page<Pickup> findAll(Specification<Pickup> spec, Pageable pageable);

}
