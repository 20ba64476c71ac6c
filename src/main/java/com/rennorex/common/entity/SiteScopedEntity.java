package com.rennorex.common.entity;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;

import lombok.Getter;
import lombok.Setter;

/**
 * Base entity for site-scoped data. Every site-scoped table carries a site_id.
 */
@Getter
@Setter
@MappedSuperclass
public abstract class SiteScopedEntity extends BaseEntity {

    /**
     * Every subclass must set siteId before saving, because the column is declared NOT NULL.
     */
    @Column(name = "site_id", nullable = false)
    private Long siteId;
}
