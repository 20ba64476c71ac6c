/*
 * Maps a site-scoped key/value row in accounting_settings, with an optional description. Nothing
 * in this mapping makes a key unique within a site.
 */
package com.rennorex.domain.accounting;

import com.rennorex.common.entity.SiteScopedEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "accounting_settings")
@Getter
@Setter
public class AccountingSetting extends SiteScopedEntity {
	@Column(nullable = false, length = 80)
	private String settingKey;

	@Column(nullable = false, length = 255)
	private String settingValue;

	@Column(length = 255)
	private String description;
}
