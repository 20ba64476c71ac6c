/*
 * Spring Data repository for wallet entries that offers a site-scoped id lookup, the row with the
 * highest id, and paged specification searches.
 */
package com.rennorex.domain.wallet;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface WalletEntryRepository extends JpaRepository<WalletEntry, Long>, JpaSpecificationExecutor<WalletEntry> {

    Optional<WalletEntry> findByIdAndSiteId(Long id, Long siteId);

    /**
     * The highest id across all sites, with no site filter; empty when the table has no rows.
     */
    Optional<WalletEntry> findTopByOrderByIdDesc();

    /**
     * Overrides the inherited search to load each entry's customer in the same query, so a page of
     * entries does not load customers one by one.
     */
    @Override
    @EntityGraph(attributePaths = "customer")
    Page<WalletEntry> findAll(Specification<WalletEntry> spec, Pageable pageable);
}
