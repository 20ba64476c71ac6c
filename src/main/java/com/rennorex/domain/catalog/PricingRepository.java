/*
 * Lists a site's prices with the newest id first and looks one up by id within a site.
 */
package com.rennorex.domain.catalog;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PricingRepository extends JpaRepository<Pricing, Long> {
	List<Pricing> findBySiteIdOrderByIdDesc(Long siteId);
	Optional<Pricing> findByIdAndSiteId(Long id, Long siteId);
	/**
	 * Resolves the price for a service and article type pair in a site, or returns empty when none
	 * is defined.
	 */
	Optional<Pricing> findBySiteIdAndServiceIdAndArticleTypeId(Long siteId, Long serviceId, Long articleTypeId);
}
