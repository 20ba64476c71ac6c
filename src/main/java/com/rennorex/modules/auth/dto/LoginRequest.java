/*
 * Credentials for login; both fields must be non-blank.
 */
package com.rennorex.modules.auth.dto;

import jakarta.validation.constraints.NotBlank;

public record LoginRequest(@NotBlank String login, @NotBlank String password) { }
