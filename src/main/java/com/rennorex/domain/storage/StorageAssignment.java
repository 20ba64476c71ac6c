/*
 * JPA entity for the storage_assignments table, recording that an invoice, and optionally one of
 * its lines, was placed at a storage location, with the time and the operator's name. It extends
 * SiteScopedEntity, and the repository filters these rows by siteId.
 */
package com.rennorex.domain.storage;

import com.rennorex.common.entity.SiteScopedEntity;
import com.rennorex.domain.catalog.StorageLocation;
import com.rennorex.domain.invoice.Invoice;
import com.rennorex.domain.invoice.InvoiceLine;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "storage_assignments")
@Getter
@Setter
public class StorageAssignment extends SiteScopedEntity {

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "invoice_id")
    private Invoice invoice;

    /**
     * Unlike invoice and location, this link is nullable, so an assignment can name only the
     * invoice.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "invoice_line_id")
    private InvoiceLine invoiceLine;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "location_id")
    private StorageLocation location;

    @Column(nullable = false)
    private LocalDateTime assignedAt;

    /**
     * The operator is kept as text of at most 80 characters, not as a link to a user row.
     */
    @Column(nullable = false, length = 80)
    private String operatorName;
    @Column(length = 255)
    private String notes;
}
