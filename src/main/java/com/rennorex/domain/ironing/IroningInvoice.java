/*
 * Maps an ironing invoice to the ironing_invoices table. It holds a number, a date-time, an
 * optional customer, amounts that start at zero, a payment status and a free-text status, and it
 * owns its lines through cascade and orphan removal.
 */
package com.rennorex.domain.ironing;

import com.rennorex.common.entity.SiteScopedEntity;
import com.rennorex.domain.customer.Customer;
import com.rennorex.domain.invoice.PaymentStatus;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * An ironing invoice. The customer is optional for a quick ironing at the counter.
 */
@Entity
@Table(name = "ironing_invoices")
@Getter
@Setter
public class IroningInvoice extends SiteScopedEntity {

    /**
     * Unique across the whole table, not per site.
     */
    @Column(nullable = false, unique = true, length = 40)
    private String invoiceNumber;

    @Column(nullable = false)
    private LocalDateTime invoiceDateTime;

    /**
     * Nullable, unlike Invoice.customer, so any query joining it must use an outer join to keep
     * counter invoices that have no customer.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "customer_id")
    private Customer customer;

    @Column(nullable = false, precision = 12, scale = 2)
    private BigDecimal amountTtc = BigDecimal.ZERO;

    @Column(nullable = false, precision = 12, scale = 2)
    private BigDecimal amountPaid = BigDecimal.ZERO;

    @Column(nullable = false, precision = 12, scale = 2)
    private BigDecimal amountDue = BigDecimal.ZERO;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 40)
    private PaymentStatus paymentStatus = PaymentStatus.UNPAID;

    /**
     * A plain string rather than an enum, with no default and NOT NULL, so it must be set before
     * the first save.
     */
    @Column(nullable = false, length = 40)
    private String status;

    @Column(length = 255)
    private String notes;

    /**
     * Each line's ironingInvoice field owns the foreign key, so it must point back here. Lines
     * removed from this list are deleted.
     */
    @OneToMany(mappedBy = "ironingInvoice", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<IroningInvoiceLine> lines = new ArrayList<>();
}
