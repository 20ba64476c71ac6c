/*
 * One line of a pickup, tying a required pickup to a required invoice line with the quantity taken
 * and a designation text.
 */
package com.rennorex.domain.pickup;

import com.rennorex.common.entity.BaseEntity;
import com.rennorex.domain.invoice.InvoiceLine;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
@Table(name = "pickup_lines")
public class PickupLine extends BaseEntity {

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "pickup_id")
    private Pickup pickup;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "invoice_line_id")
    private InvoiceLine invoiceLine;

    /**
     * A primitive int, so a quantity never set is stored as 0 rather than null.
     */
    @Column(nullable = false)
    private int quantity;

    @Column(nullable = false, length = 200)
    private String designation;
}
