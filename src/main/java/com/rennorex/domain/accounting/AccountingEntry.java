/*
 * Maps one row of accounting_entries: a dated, site-scoped journal line with an account code, a
 * label, separate debit and credit amounts, a status and optional notes.
 */
package com.rennorex.domain.accounting;

import com.rennorex.common.entity.SiteScopedEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "accounting_entries")
@Getter
@Setter
public class AccountingEntry extends SiteScopedEntity {
	/**
	 * The unique constraint is on this column alone, so an entry number cannot repeat across sites
	 * either.
	 */
	@Column(nullable = false, unique = true, length = 40)
	private String entryNumber;

	@Column(nullable = false)
	private LocalDate entryDate;

	@Column(nullable = false, length = 80)
	private String journalCode;

	@Column(nullable = false, length = 40)
	private String accountCode;

	@Column(nullable = false, length = 200)
	private String label;

	/**
	 * Holds 12 digits with 2 after the point. It starts at zero rather than null so that the
	 * non-null column is satisfied.
	 */
	@Column(nullable = false, precision = 12, scale = 2)
	private BigDecimal debit = BigDecimal.ZERO;

	@Column(nullable = false, precision = 12, scale = 2)
	private BigDecimal credit = BigDecimal.ZERO;

	@Column(nullable = false, length = 40)
	private String status = "DRAFT";

	@Column(length = 255)
	private String notes;
}
