/*
 * Lists a site's colours by label, A to Z. It finds one by id only within the given site,
 * returning empty otherwise.
 */
package com.rennorex.domain.catalog;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ArticleColorRepository extends JpaRepository<ArticleColor, Long> {
	List<ArticleColor> findBySiteIdOrderByLabelAsc(Long siteId);
	Optional<ArticleColor> findByIdAndSiteId(Long id, Long siteId);
}
