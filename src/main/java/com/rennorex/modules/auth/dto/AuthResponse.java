/*
 * Login result: JWT, profile, chosen site, selectable sites and menus.
 */
package com.rennorex.modules.auth.dto;

import java.util.List;

public record AuthResponse(
        String token,
        UserProfileDto user,
        SiteSummaryDto selectedSite,
        List<SiteSummaryDto> sites,
        List<MenuNodeDto> menus
) { }
