/*
 * Carries the current and new password for a self-service change, both required non-blank.
 */
package com.rennorex.modules.auth.dto;

import jakarta.validation.constraints.NotBlank;

public record ChangeMyPasswordRequest(@NotBlank String oldPassword, @NotBlank String newPassword) { }
