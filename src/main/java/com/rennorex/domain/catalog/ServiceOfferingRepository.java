/*
 * Looks up services by code in two forms: across the whole table, or restricted to one site.
 */
package com.rennorex.domain.catalog;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ServiceOfferingRepository extends JpaRepository<ServiceOffering, Long> {
	List<ServiceOffering> findBySiteIdOrderByLabelAsc(Long siteId);
	Optional<ServiceOffering> findByIdAndSiteId(Long id, Long siteId);
	Optional<ServiceOffering> findByCode(String code);
	boolean existsByCode(String code);
	/**
	 * The IdNot variants leave out the record being edited, so an update does not clash with its
	 * own code. For example, existsByCodeAndSiteIdAndIdNot("A1", 3L, 7L) ignores row 7.
	 */
	boolean existsByCodeAndIdNot(String code, Long id);
	Optional<ServiceOffering> findByCodeAndSiteId(String code, Long siteId);
	boolean existsByCodeAndSiteId(String code, Long siteId);
	boolean existsByCodeAndSiteIdAndIdNot(String code, Long siteId, Long id);
}
