/*
 * Lists a site's locations sorted by row code then label, and finds one by id within a site.
 */
package com.rennorex.domain.catalog;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface StorageLocationRepository extends JpaRepository<StorageLocation, Long> {
	List<StorageLocation> findBySiteIdOrderByRowCodeAscLabelAsc(Long siteId);
	/**
	 * This query has no ordering clause, so the database decides the order in which active
	 * locations are returned.
	 */
	List<StorageLocation> findBySiteIdAndActiveTrue(Long siteId);
	Optional<StorageLocation> findByIdAndSiteId(Long id, Long siteId);
}
