/*
 * Maps one deposited item of an Invoice. It may reference a catalog type, article, colour and
 * storage place, and stores its own designation, quantity, prices and how many units have been
 * picked up. Its lifecycle follows the owning invoice through that side's cascade and orphan
 * removal.
 */
package com.rennorex.domain.invoice;

import com.rennorex.common.entity.BaseEntity;
import com.rennorex.domain.catalog.Article;
import com.rennorex.domain.catalog.ArticleColor;
import com.rennorex.domain.catalog.ArticleType;
import com.rennorex.domain.catalog.StorageLocation;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

/**
 * One deposited item. quantityPickedUp grows with each pickup; the storage row is where it waits.
 */
@Entity
@Table(name = "invoice_lines")
@Getter
@Setter
public class InvoiceLine extends BaseEntity {

    /**
     * Required. This side holds the invoice_id foreign key that Invoice.lines maps by.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "invoice_id")
    private Invoice invoice;

    /**
     * Optional, like the article and colour links below, so a line can stand on its designation
     * alone.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "article_type_id")
    private ArticleType articleType;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "article_id")
    private Article article;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "color_id")
    private ArticleColor color;

    @Column(length = 80)
    private String brand;

    @Column(length = 255)
    private String observation;

    /**
     * Required, so it has to be filled even when no catalog article is linked.
     */
    @Column(nullable = false, length = 200)
    private String designation;

    @Column(nullable = false)
    private int quantity;

    /**
     * This column has no default and is NOT NULL, so the line cannot be inserted until it is set.
     * The same holds for lineTotal.
     */
    @Column(nullable = false, precision = 12, scale = 2)
    private BigDecimal unitPrice;

    @Column(nullable = false, precision = 12, scale = 2)
    private BigDecimal lineTotal;

    /**
     * A primitive int starting at 0.
     */
    @Column(nullable = false)
    private int quantityPickedUp;

    /**
     * Optional: null until the item is given a storage place.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "storage_location_id")
    private StorageLocation storageLocation;
}
