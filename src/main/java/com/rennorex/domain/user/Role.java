/*
 * Maps a role to the roles table: a unique code from RoleCode and a display label.
 */
package com.rennorex.domain.user;

import com.rennorex.common.entity.BaseEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "roles")
@Getter
@Setter
public class Role extends BaseEntity {

    /**
     * Stored as the constant's name and unique, so each RoleCode has at most one row.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, unique = true, length = 40)
    private RoleCode code;

    @Column(nullable = false, length = 120)
    private String label;
}
