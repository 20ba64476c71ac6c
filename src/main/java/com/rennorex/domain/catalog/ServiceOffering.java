package com.rennorex.domain.catalog;

import com.rennorex.common.entity.SiteScopedEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "services")
@Getter
@Setter
public class ServiceOffering extends SiteScopedEntity {
	/**
	 * The column does not enforce a unique code; CatalogService checks codes within the site.
	 */
	@Column(nullable = false, length = 40)
	private String code;

	@Column(nullable = false, length = 160)
	private String label;

	@Column(length = 255)
	private String description;

	@Column(nullable = false)
	private boolean active = true;
}
