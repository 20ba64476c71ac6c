/*
 * Finds a password reset token row by its exact token string, empty when none matches.
 */
package com.rennorex.domain.user;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PasswordResetTokenRepository extends JpaRepository<PasswordResetToken, Long> {

    Optional<PasswordResetToken> findByToken(String token);
}
