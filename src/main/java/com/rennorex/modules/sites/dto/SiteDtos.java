/*
 * Request and response records for sites. The request marks name as @NotBlank and lets active be
 * null, while the response carries a plain boolean.
 */
package com.rennorex.modules.sites.dto;

import jakarta.validation.constraints.NotBlank;

public final class SiteDtos {
    private SiteDtos() {}
    public record SiteRequest(@NotBlank(message = "La raison sociale est obligatoire") String name, String code, String phone, String email, String address, String logoUrl, String activityDomain, Boolean active) {}
    public record SiteResponse(Long id, String name, String code, String phone, String email, String address, String logoUrl, String activityDomain, boolean active) {}
}
