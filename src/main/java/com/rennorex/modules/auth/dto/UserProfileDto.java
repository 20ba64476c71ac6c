/*
 * User profile returned after login, with role names as strings.
 */
package com.rennorex.modules.auth.dto;

import java.util.Set;

public record UserProfileDto(
        Long id,
        String username,
        String email,
        String firstName,
        String lastName,
        String phone,
        Set<String> roles
) { }
