/*
 * Maps a laundry deposit to the invoices table. It links to a required customer and service,
 * stores the deposit time and the expected pickup date, and keeps a chain of stored amounts plus
 * two independent statuses. It owns its lines, which are saved and deleted through it. Every
 * amount column starts at zero, so a new invoice can be inserted before the amounts are filled in.
 */
package com.rennorex.domain.invoice;

import com.rennorex.common.entity.SiteScopedEntity;
import com.rennorex.domain.catalog.ServiceOffering;
import com.rennorex.domain.customer.Customer;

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
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A deposit (laundry invoice): one service for all its lines, amounts computed by InvoiceService.
 */
@Entity
@Table(name = "invoices")
@Getter
@Setter
public class Invoice extends SiteScopedEntity {

    /**
     * Unique across the whole table, not per site, so two sites can never share an invoice number.
     */
    @Column(nullable = false, unique = true, length = 40)
    private String invoiceNumber;

    /**
     * optional = false makes this a required join. The customer is loaded lazily on first access,
     * which needs an open persistence session.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "customer_id")
    private Customer customer;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "service_id")
    private ServiceOffering service;

    @Column(nullable = false)
    private LocalDateTime depositDateTime;

    @Column(nullable = false)
    private LocalDate expectedPickupDate;

    /**
     * A primitive int, so it defaults to 0 until set.
     */
    @Column(nullable = false)
    private int articleCount;

    /**
     * Precision 12 with scale 2 holds up to 10 integer digits and 2 decimals, for example
     * 9999999999.99.
     */
    @Column(nullable = false, precision = 12, scale = 2)
    private BigDecimal amountHt = BigDecimal.ZERO;

    /**
     * Precision 5 with scale 2 holds at most 999.99, which covers any percentage.
     */
    @Column(nullable = false, precision = 5, scale = 2)
    private BigDecimal discountPercent = BigDecimal.ZERO;

    @Column(nullable = false, precision = 12, scale = 2)
    private BigDecimal discountAmount = BigDecimal.ZERO;

    @Column(nullable = false, precision = 12, scale = 2)
    private BigDecimal amountAfterDiscount = BigDecimal.ZERO;

    @Column(nullable = false, precision = 5, scale = 2)
    private BigDecimal taxRate = BigDecimal.ZERO;

    @Column(nullable = false, precision = 12, scale = 2)
    private BigDecimal taxAmount = BigDecimal.ZERO;

    @Column(nullable = false, precision = 12, scale = 2)
    private BigDecimal amountTtc = BigDecimal.ZERO;

    @Column(nullable = false, precision = 12, scale = 2)
    private BigDecimal amountPaid = BigDecimal.ZERO;

    @Column(nullable = false, precision = 12, scale = 2)
    private BigDecimal amountDue = BigDecimal.ZERO;

    /**
     * Stored as the constant's name, so renaming an InvoiceStatus constant leaves old rows
     * unreadable. A new invoice starts as DRAFT.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 40)
    private InvoiceStatus status = InvoiceStatus.DRAFT;

    /**
     * Tracked separately from status. A new invoice starts as UNPAID.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 40)
    private PaymentStatus paymentStatus = PaymentStatus.UNPAID;

    @Column(length = 255)
    private String notes;

    /**
     * The line's invoice field owns the foreign key, so each added line must have its invoice set.
     * Saving the invoice saves its lines, and removing a line from this list deletes its row.
     */
    @OneToMany(mappedBy = "invoice", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<InvoiceLine> lines = new ArrayList<>();
}
