/*
 * Target user id and new password for a direct reset; both are required and carry French
 * validation messages.
 */
package com.rennorex.modules.auth.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

public record QuickResetPasswordRequest(
        @NotNull(message = "L'ID utilisateur est obligatoire") Long userId,
        @NotBlank(message = "Le nouveau mot de passe est obligatoire") String newPassword
) { }
