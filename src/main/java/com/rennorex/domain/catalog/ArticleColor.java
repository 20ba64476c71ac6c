/*
 * Maps a site-scoped colour with a required label, an optional hex code of at most 16 characters,
 * and an active flag that starts true.
 */
package com.rennorex.domain.catalog;

import com.rennorex.common.entity.SiteScopedEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "article_colors")
@Getter
@Setter
public class ArticleColor extends SiteScopedEntity {
	@Column(nullable = false, length = 80)
	private String label;

	@Column(length = 16)
	private String hexCode;

	@Column(nullable = false)
	private boolean active = true;
}
