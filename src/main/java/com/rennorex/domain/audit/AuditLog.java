/*
 * Maps one audit_logs row recording when an action happened, what was done and who did it. It can
 * optionally point at the affected record by type name and id.
 */
package com.rennorex.domain.audit;

import com.rennorex.common.entity.SiteScopedEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "audit_logs")
@Getter
@Setter
public class AuditLog extends SiteScopedEntity {
	@Column(nullable = false)
	private LocalDateTime eventDateTime;

	@Column(nullable = false, length = 80)
	private String action;

	@Column(nullable = false, length = 500)
	private String details;

	@Column(nullable = false, length = 80)
	private String operatorName;

	/**
	 * Nullable while operatorName is required, so an entry can name an operator without giving an
	 * id.
	 */
	@Column(length = 40)
	private String operatorId;

	@Column(length = 80)
	private String entityType;

	@Column
	private Long entityId;
}
