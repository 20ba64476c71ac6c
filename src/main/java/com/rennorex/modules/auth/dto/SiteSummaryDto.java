/*
 * Site summary shown in the list of selectable sites.
 */
package com.rennorex.modules.auth.dto;

public record SiteSummaryDto(Long id, String name, String code, String activityDomain, boolean active) { }
