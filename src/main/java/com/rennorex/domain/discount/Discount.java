package com.rennorex.domain.discount;

import com.rennorex.common.entity.SiteScopedEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Getter;
import lombok.Setter;

/**
 * A percentage discount in force from startDate to endDate, both included. A null customerId makes
 * it a global discount for every customer of the site.
 */
@Entity
@Table(name = "discounts")
@Getter
@Setter
public class Discount extends SiteScopedEntity {

    @Column
    private Long customerId;

    @Column(nullable = false, length = 160)
    private String name;

    @Column(nullable = false, precision = 5, scale = 2)
    private BigDecimal rate;

    @Column(nullable = false)
    private LocalDate startDate;

    @Column(nullable = false)
    private LocalDate endDate;

    @Column(nullable = false)
    private boolean active = true;
}
