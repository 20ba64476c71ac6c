/*
 * Resolves the current request context (the site id and site, the authenticated user and an
 * operator display name) and builds dated sequential numbers. Numbering takes two steps:
 * sequenceAfter derives the next count from the last issued number, and nextNumber formats that
 * count with today's date.
 */
package com.rennorex.modules.common;

import com.rennorex.common.exception.ApiException;
import com.rennorex.domain.site.Site;
import com.rennorex.domain.site.SiteRepository;
import com.rennorex.domain.user.AppUser;
import com.rennorex.security.UserPrincipal;
import com.rennorex.tenant.TenantContext;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Optional;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/** Services transverses : contexte courant (site, utilisateur) et numérotation. */
@Component
public class DomainSupport {

    private final SiteRepository siteRepository;

    public DomainSupport(SiteRepository siteRepository) {
        this.siteRepository = siteRepository;
    }

    public Long siteId() {
        return TenantContext.requireSiteId();
    }

    public Site currentSite() {
        return siteRepository.findById(siteId()).orElseThrow(() -> ApiException.notFound("Site introuvable"));
    }

    public AppUser currentUser() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // A user is returned only for a UserPrincipal principal; a missing authentication or any
        // other principal type is refused as forbidden.
        if (auth != null && auth.getPrincipal() instanceof UserPrincipal p) {
            return p.getUser();
        }
        throw ApiException.forbidden("Utilisateur non authentifié");
    }

    public String operatorName() {
        try {
            AppUser u = currentUser();
            return u.getFirstName() + " " + u.getLastName();
        } catch (Exception e) {
            return TenantContext.getUsername() != null ? TenantContext.getUsername() : "system";
        }
    }

    /** Génère un numéro du type PREFIX-AAAAMMJJ-00001. */
    public String nextNumber(String prefix, long sequence) {
        String day = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        // The sequence is zero-padded to five digits, so 42 gives 00042; sequences above 99999
        // simply print more digits.
        return prefix + "-" + day + "-" + String.format("%05d", sequence);
    }

    /** Séquence qui suit celle du dernier numéro attribué (PREFIX-AAAAMMJJ-00041 donne 42), 1 sinon. */
    public long sequenceAfter(Optional<String> lastNumber) {
        // Only the text after the last hyphen is parsed, so the date part is ignored and the count
        // carries on from one day to the next; an empty Optional yields 0 + 1 = 1.
        return lastNumber.map(n -> Long.parseLong(n.substring(n.lastIndexOf('-') + 1))).orElse(0L) + 1;
    }
}
