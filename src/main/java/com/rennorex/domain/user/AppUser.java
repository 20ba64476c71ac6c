/*
 * Maps a staff account to the users table. It stores the login name, optional email, stored
 * password, names, phone and an enabled flag, plus two many-to-many links: roles through
 * user_roles and sites through user_sites.
 */
package com.rennorex.domain.user;

import com.rennorex.common.entity.BaseEntity;
import com.rennorex.domain.site.Site;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.Table;

import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * A staff account. Roles are loaded with the user, since every request reads them for its
 * authorities; the sites it may work on are loaded on demand.
 */
@Entity
@Table(name = "users")
@Getter
@Setter
public class AppUser extends BaseEntity {

    /**
     * Unique and required. It is the account's login name.
     */
    @Column(nullable = false, unique = true, length = 80)
    private String username;

    /**
     * Optional, but no two users may share one.
     */
    @Column(unique = true, length = 180)
    private String email;

    @Column(nullable = false)
    private String password;

    @Column(length = 80)
    private String firstName;

    @Column(length = 80)
    private String lastName;

    @Column(length = 40)
    private String phone;

    /**
     * A new account starts enabled.
     */
    @Column(nullable = false)
    private boolean enabled = true;

    /**
     * Loaded in the same fetch as the user, so the roles are there wherever the user object goes.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "user_roles", joinColumns = @JoinColumn(name = "user_id"),
            inverseJoinColumns = @JoinColumn(name = "role_id"))
    private Set<Role> roles = new HashSet<>();

    /**
     * Uses the default lazy loading of a many-to-many link, so the sites are read only on access,
     * inside an open session.
     */
    @ManyToMany
    @JoinTable(name = "user_sites", joinColumns = @JoinColumn(name = "user_id"),
            inverseJoinColumns = @JoinColumn(name = "site_id"))
    private Set<Site> sites = new HashSet<>();
}
