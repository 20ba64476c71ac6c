/*
 * Maps a site to the sites table with its name, code, contact details, logo, activity domain and
 * an active flag.
 */
package com.rennorex.domain.site;

import com.rennorex.common.entity.BaseEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "sites")
@Getter
@Setter
public class Site extends BaseEntity {

    @Column(nullable = false, length = 160)
    private String name;

    @Column(unique = true, length = 40)
    private String code;

    @Column(length = 40)
    private String phone;

    @Column(length = 180)
    private String email;

    @Column(length = 255)
    private String address;

    @Column(length = 255)
    private String logoUrl;

    @Column(length = 40)
    private String activityDomain;

    /**
     * New sites start active, and the repository's active listing returns only sites where this
     * flag is true.
     */
    @Column(nullable = false)
    private boolean active = true;
}
