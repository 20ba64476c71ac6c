/*
 * Admin-only create, read, update and delete over sites: each endpoint forwards its query, path id
 * or validated body to SiteService and returns its result. The class-level PreAuthorize rule
 * covers every method, so other roles get 403 before the service runs, as CatalogApiTest checks
 * for an operator listing sites.
 */
package com.rennorex.modules.sites;

import com.rennorex.modules.sites.dto.SiteDtos;

import jakarta.validation.Valid;

import java.util.List;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * ADMIN only, like the "Sites / Entreprises" menu.
 */
@RestController
@RequestMapping("/api/v1/sites")
@PreAuthorize("hasRole('ADMIN')")
public class SiteController {
    private final SiteService siteService;

    public SiteController(SiteService siteService) {
        this.siteService = siteService;
    }

    @GetMapping
    public List<SiteDtos.SiteResponse> sites(@RequestParam(required = false) String q) {
        return siteService.sites(q);
    }

    @PostMapping
    public SiteDtos.SiteResponse create(@Valid @RequestBody SiteDtos.SiteRequest req) {
        return siteService.createSite(req);
    }

    @PutMapping("/{id}")
    public SiteDtos.SiteResponse update(@PathVariable Long id, @Valid @RequestBody SiteDtos.SiteRequest req) {
        return siteService.updateSite(id, req);
    }

    /**
     * The method returns void, so a successful delete answers 200 with an empty body.
     */
    @DeleteMapping("/{id}")
    public void delete(@PathVariable Long id) {
        siteService.deleteSite(id);
    }
}
