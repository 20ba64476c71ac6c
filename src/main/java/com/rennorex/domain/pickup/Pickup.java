/*
 * Records a pickup against exactly one invoice, with its time, operator and notes. It owns the
 * lines that say which invoice lines were taken and in what quantity.
 */
package com.rennorex.domain.pickup;

import com.rennorex.common.entity.SiteScopedEntity;
import com.rennorex.domain.invoice.Invoice;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
@Table(name = "pickups")
public class Pickup extends SiteScopedEntity {

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "invoice_id")
    private Invoice invoice;

    @Column(nullable = false)
    private LocalDateTime pickupDateTime;

    @Column(nullable = false, length = 80)
    private String operatorName;

    @Column(length = 255)
    private String notes;

    /**
     * Saving or deleting the pickup cascades to its lines, and removing a line from this list
     * deletes its row. Each line's pickup field must point back here, because that field holds the
     * foreign key.
     */
    @OneToMany(mappedBy = "pickup", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<PickupLine> lines = new ArrayList<>();
}
