/*
 * Maps one line of an IroningInvoice. It names a required article type and article, and stores a
 * quantity, a unit price, a line total and an optional observation.
 */
package com.rennorex.domain.ironing;

import com.rennorex.common.entity.BaseEntity;
import com.rennorex.domain.catalog.Article;
import com.rennorex.domain.catalog.ArticleType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "ironing_invoice_lines")
@Getter
@Setter
public class IroningInvoiceLine extends BaseEntity {

    /**
     * Required. This side owns the ironing_invoice_id key that IroningInvoice.lines maps by.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "ironing_invoice_id")
    private IroningInvoice ironingInvoice;

    /**
     * Required, unlike on InvoiceLine: an ironing line always names its catalog type and article.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "article_type_id")
    private ArticleType articleType;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "article_id")
    private Article article;

    @Column(nullable = false)
    private int quantity;

    /**
     * Has no default and is NOT NULL, like lineTotal, so it must be set before insert.
     */
    @Column(nullable = false, precision = 12, scale = 2)
    private BigDecimal unitPrice;

    @Column(nullable = false, precision = 12, scale = 2)
    private BigDecimal lineTotal;

    @Column(length = 255)
    private String observation;
}
