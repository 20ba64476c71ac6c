/*
 * Maps a customer of one site to the customers table, with a number, names, contact details and a
 * blacklist flag with an optional reason. The site id comes from SiteScopedEntity, and the number
 * only has to be distinct within that site.
 */
package com.rennorex.domain.customer;

import com.rennorex.common.entity.SiteScopedEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import lombok.Getter;
import lombok.Setter;

/**
 * The pair (site_id, customer_number) is unique, so two sites may both have customer 0001, but a
 * second 0001 on the same site fails at insert.
 */
@Entity
@Table(name = "customers", uniqueConstraints = @UniqueConstraint(columnNames = {"site_id", "customer_number"}))
@Getter
@Setter
public class Customer extends SiteScopedEntity {

    @Column(nullable = false, length = 40)
    private String customerNumber;

    @Column(nullable = false, length = 80)
    private String firstName;

    @Column(nullable = false, length = 80)
    private String lastName;

    @Column(length = 40)
    private String phone;

    @Column(length = 40)
    private String phoneSecondary;

    @Column(length = 180)
    private String email;

    @Column(length = 255)
    private String address;

    // This is a primitive boolean, so it is never null and a new customer starts as not
    // blacklisted.
    @Column(nullable = false)
    private boolean blacklisted;

    @Column(length = 255)
    private String blacklistReason;
}
