/*
 * Maps one recorded payment to the payments table, scoped to a site through its base class. It
 * links lazily to a regular invoice or an ironing invoice, plus an optional customer.
 */
package com.rennorex.domain.payment;

import com.rennorex.common.entity.SiteScopedEntity;
import com.rennorex.domain.customer.Customer;
import com.rennorex.domain.invoice.Invoice;
import com.rennorex.domain.ironing.IroningInvoice;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
@Table(name = "payments")
public class Payment extends SiteScopedEntity {

    /**
     * Unique across the whole table rather than per site, so no two payments anywhere can share a
     * receipt number.
     */
    @Column(nullable = false, unique = true, length = 40)
    private String receiptNumber;

    /**
     * Neither invoice link is marked required, so the mapping alone does not demand that exactly
     * one of them is set.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "invoice_id")
    private Invoice invoice;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ironing_invoice_id")
    private IroningInvoice ironingInvoice;

    /**
     * Null for a payment on an ironing invoice taken without a customer.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "customer_id")
    private Customer customer;

    @Column(nullable = false)
    private LocalDateTime paymentDateTime;

    /**
     * Precision 12 with scale 2 allows amounts up to 9999999999.99.
     */
    @Column(nullable = false, precision = 12, scale = 2)
    private BigDecimal amount;

    /**
     * New instances start as CASH unless a caller sets another method.
     */
    @Column(nullable = false, length = 40)
    private String method = "CASH";

    @Column(length = 120)
    private String reference;

    @Column(nullable = false, length = 80)
    private String operatorName;

    @Column(length = 255)
    private String notes;
}
