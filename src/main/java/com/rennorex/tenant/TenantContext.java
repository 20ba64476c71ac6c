package com.rennorex.tenant;

import com.rennorex.common.exception.ApiException;

/**
 * Site and username of the current request, set from the token by the JWT filter and cleared after
 * the request.
 */
public final class TenantContext {

    private static final ThreadLocal<Long> SITE_ID = new ThreadLocal<>();
    private static final ThreadLocal<String> USERNAME = new ThreadLocal<>();

    private TenantContext() {}

    public static Long getSiteId() {
        return SITE_ID.get();
    }

    public static Long requireSiteId() {
        Long siteId = SITE_ID.get();
        if (siteId == null) {
            throw ApiException.badRequest("Aucun site sélectionné");
        }
        return siteId;
    }

    public static String getUsername() {
        return USERNAME.get();
    }

    public static void set(Long siteId, String username) {
        SITE_ID.set(siteId);
        USERNAME.set(username);
    }

    public static void clear() {
        SITE_ID.remove();
        USERNAME.remove();
    }
}
