/*
 * Maps one forgot-password token to password_reset_tokens. It stores the user's id, the token
 * text, its expiry instant and a used flag.
 */
package com.rennorex.domain.user;

import com.rennorex.common.entity.BaseEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.time.Instant;

import lombok.Getter;
import lombok.Setter;

/**
 * One-time token of the forgot-password flow, valid until expiresAt and spent once used.
 */
@Entity
@Table(name = "password_reset_tokens")
@Getter
@Setter
public class PasswordResetToken extends BaseEntity {

    /**
     * A plain id column, not a relation, so loading a token does not load the user.
     */
    @Column(nullable = false)
    private Long userId;

    /**
     * Unique, so one token value identifies exactly one row.
     */
    @Column(nullable = false, unique = true, length = 80)
    private String token;

    @Column(nullable = false)
    private Instant expiresAt;

    /**
     * A primitive boolean, so a new token starts unused.
     */
    @Column(nullable = false)
    private boolean used;
}
