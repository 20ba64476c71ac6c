/*
 * Login name or email used to request a password reset token.
 */
package com.rennorex.modules.auth.dto;

import jakarta.validation.constraints.NotBlank;

public record ForgotPasswordRequest(@NotBlank String login) { }
