/*
 * Lists a site's articles by label and can narrow them to one type through the nested articleType
 * id path. It also supports specification queries for filters built at run time.
 */
package com.rennorex.domain.catalog;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface ArticleRepository extends JpaRepository<Article, Long>, JpaSpecificationExecutor<Article> {
	List<Article> findBySiteIdOrderByLabelAsc(Long siteId);
	List<Article> findBySiteIdAndArticleTypeIdOrderByLabelAsc(Long siteId, Long articleTypeId);
	Optional<Article> findByIdAndSiteId(Long id, Long siteId);
}
