/*
 * Maps a site-scoped storage place with a label, a row code of at most 8 characters, and an active
 * flag defaulting to true.
 */
package com.rennorex.domain.catalog;

import com.rennorex.common.entity.SiteScopedEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "storage_locations")
@Getter
@Setter
public class StorageLocation extends SiteScopedEntity {
	@Column(nullable = false, length = 160)
	private String label;

	@Column(nullable = false, length = 8)
	private String rowCode;

	@Column(nullable = false)
	private boolean active = true;
}
