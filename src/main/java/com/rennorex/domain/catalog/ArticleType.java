/*
 * Maps a site-scoped article category with a required label, an optional description and an active
 * flag defaulting to true. Article and Pricing both reference it.
 */
package com.rennorex.domain.catalog;

import com.rennorex.common.entity.SiteScopedEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "article_types")
@Getter
@Setter
public class ArticleType extends SiteScopedEntity {
	@Column(nullable = false, length = 120)
	private String label;

	@Column(length = 255)
	private String description;

	@Column(nullable = false)
	private boolean active = true;
}
