/*
 * JPA entity for a money entry recorded against a customer within a site. It stores the amount
 * handed over, the change returned and the net collected, with a reference number and the
 * operator's name.
 */
package com.rennorex.domain.wallet;

import com.rennorex.common.entity.SiteScopedEntity;
import com.rennorex.domain.customer.Customer;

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

@Entity
@Table(name = "wallet_entries")
@Getter
@Setter
public class WalletEntry extends SiteScopedEntity {

    /**
     * Unique across the whole table, not per site, so reference numbers from different sites
     * cannot repeat.
     */
    @Column(nullable = false, unique = true, length = 40)
    private String referenceNumber;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "customer_id")
    private Customer customer;

    @Column(nullable = false)
    private LocalDateTime entryDateTime;

    /**
     * Precision 12 and scale 2 allow up to ten digits before the point and two after.
     */
    @Column(nullable = false, precision = 12, scale = 2)
    private BigDecimal amountGiven;

    /**
     * Starts at zero, so an entry saved without change still meets the non-null column.
     */
    @Column(nullable = false, precision = 12, scale = 2)
    private BigDecimal changeReturned = BigDecimal.ZERO;

    /**
     * Stored as set; this entity does not derive it from amountGiven and changeReturned.
     */
    @Column(nullable = false, precision = 12, scale = 2)
    private BigDecimal netCollected;

    @Column(nullable = false, length = 80)
    private String operatorName;
    @Column(length = 255)
    private String notes;
}
