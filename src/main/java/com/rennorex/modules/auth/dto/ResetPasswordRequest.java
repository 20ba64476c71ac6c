/*
 * Reset token and new password for resetPassword, both non-blank.
 */
package com.rennorex.modules.auth.dto;

import jakarta.validation.constraints.NotBlank;

public record ResetPasswordRequest(@NotBlank String token, @NotBlank String newPassword) { }
