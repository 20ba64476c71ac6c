/*
 * Maps a site-scoped catalogue article that must belong to exactly one ArticleType. It has a label
 * and an active flag that defaults to true.
 */
package com.rennorex.domain.catalog;

import com.rennorex.common.entity.SiteScopedEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "articles")
@Getter
@Setter
public class Article extends SiteScopedEntity {
	/**
	 * optional=false makes the type required. The lazy fetch loads the type only when it is first
	 * accessed, not with the article.
	 */
	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	@JoinColumn(name = "article_type_id")
	private ArticleType articleType;

	@Column(nullable = false, length = 160)
	private String label;

	@Column(nullable = false)
	private boolean active = true;
}
