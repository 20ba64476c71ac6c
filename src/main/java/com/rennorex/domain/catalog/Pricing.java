/*
 * Maps the unit price of one service applied to one article type within a site. Both links are
 * required and are loaded lazily.
 */
package com.rennorex.domain.catalog;

import com.rennorex.common.entity.SiteScopedEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "pricings")
@Getter
@Setter
public class Pricing extends SiteScopedEntity {
	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	@JoinColumn(name = "service_id")
	private ServiceOffering service;

	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	@JoinColumn(name = "article_type_id")
	private ArticleType articleType;

	/**
	 * Holds 12 digits with 2 decimals. It has no default, so it must be set before saving to
	 * satisfy the non-null column.
	 */
	@Column(nullable = false, precision = 12, scale = 2)
	private BigDecimal unitPrice;
}
