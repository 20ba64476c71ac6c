/*
 * Exposes the catalog over REST under /api/v1: article types, articles, colors, storage locations,
 * services and pricings, each with list, create, update and delete routes, plus a pricing lookup
 * by service and article type. Every handler passes its arguments straight to CatalogService and
 * returns the result unchanged, so site scoping, reference lookups and audit logging all happen
 * there. Request bodies are checked by Bean Validation before a handler runs. Role rules split
 * access: deletes need ADMIN, creates and updates need ADMIN or MANAGER (storage locations also
 * admit OPERATOR), and the read routes carry no role rule here.
 */
package com.rennorex.modules.catalog;

import com.rennorex.modules.catalog.dto.CatalogDtos;

import jakarta.validation.Valid;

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
 * Handlers return Object so that whatever the service gives back, a list or a single response
 * object, is written as the body by Spring's message conversion.
 */
@RestController
@RequestMapping("/api/v1")
public class CatalogController {

    private final CatalogService catalogService;

    public CatalogController(CatalogService catalogService) {
        this.catalogService = catalogService;
    }

    @GetMapping("/article-types")
    public Object types() {
        return catalogService.articleTypes();
    }

    @PostMapping("/article-types")
    @PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
    public Object createType(@Valid @RequestBody CatalogDtos.ArticleTypeRequest req) {
        return catalogService.createType(req);
    }

    @PutMapping("/article-types/{id}")
    @PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
    public Object updateType(@PathVariable Long id, @Valid @RequestBody CatalogDtos.ArticleTypeRequest req) {
        return catalogService.updateType(id, req);
    }

    /**
     * Every catalog delete in this controller is ADMIN-only, stricter than create and update; the
     * void return gives an empty 200 response.
     */
    @DeleteMapping("/article-types/{id}")
    @PreAuthorize("hasRole('ADMIN')")
    public void deleteType(@PathVariable Long id) {
        catalogService.deleteType(id);
    }

    /**
     * typeId is optional: without it all articles of the site come back, with it only articles of
     * that type, so an unknown typeId yields an empty list rather than an error.
     */
    @GetMapping("/articles")
    public Object articles(@RequestParam(required = false) Long typeId) {
        return catalogService.articles(typeId);
    }

    @PostMapping("/articles")
    @PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
    public Object createArticle(@Valid @RequestBody CatalogDtos.ArticleRequest req) {
        return catalogService.createArticle(req);
    }

    @PutMapping("/articles/{id}")
    @PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
    public Object updateArticle(@PathVariable Long id, @Valid @RequestBody CatalogDtos.ArticleRequest req) {
        return catalogService.updateArticle(id, req);
    }

    @DeleteMapping("/articles/{id}")
    @PreAuthorize("hasRole('ADMIN')")
    public void deleteArticle(@PathVariable Long id) {
        catalogService.deleteArticle(id);
    }

    @GetMapping("/colors")
    public Object colors() {
        return catalogService.colors();
    }

    @PostMapping("/colors")
    @PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
    public Object createColor(@Valid @RequestBody CatalogDtos.ColorRequest req) {
        return catalogService.createColor(req);
    }

    @PutMapping("/colors/{id}")
    @PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
    public Object updateColor(@PathVariable Long id, @Valid @RequestBody CatalogDtos.ColorRequest req) {
        return catalogService.updateColor(id, req);
    }

    @DeleteMapping("/colors/{id}")
    @PreAuthorize("hasRole('ADMIN')")
    public void deleteColor(@PathVariable Long id) {
        catalogService.deleteColor(id);
    }

    @GetMapping("/storage-locations")
    public Object locations() {
        return catalogService.locations();
    }

    /**
     * Storage locations are the only entity here whose create and update also admit OPERATOR;
     * their delete still needs ADMIN.
     */
    @PostMapping("/storage-locations")
    @PreAuthorize("hasAnyRole('ADMIN','MANAGER','OPERATOR')")
    public Object createLocation(@Valid @RequestBody CatalogDtos.LocationRequest req) {
        return catalogService.createLocation(req);
    }

    @PutMapping("/storage-locations/{id}")
    @PreAuthorize("hasAnyRole('ADMIN','MANAGER','OPERATOR')")
    public Object updateLocation(@PathVariable Long id, @Valid @RequestBody CatalogDtos.LocationRequest req) {
        return catalogService.updateLocation(id, req);
    }

    @DeleteMapping("/storage-locations/{id}")
    @PreAuthorize("hasRole('ADMIN')")
    public void deleteLocation(@PathVariable Long id) {
        catalogService.deleteLocation(id);
    }

    @GetMapping("/services")
    public Object services() {
        return catalogService.services();
    }

    @PostMapping("/services")
    @PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
    public Object createService(@Valid @RequestBody CatalogDtos.ServiceRequest req) {
        return catalogService.createService(req);
    }

    @PutMapping("/services/{id}")
    @PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
    public Object updateService(@PathVariable Long id, @Valid @RequestBody CatalogDtos.ServiceRequest req) {
        return catalogService.updateService(id, req);
    }

    @DeleteMapping("/services/{id}")
    @PreAuthorize("hasRole('ADMIN')")
    public void deleteService(@PathVariable Long id) {
        catalogService.deleteService(id);
    }

    @GetMapping("/pricings")
    public Object pricings() {
        return catalogService.pricings();
    }

    @PostMapping("/pricings")
    @PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
    public Object createPricing(@Valid @RequestBody CatalogDtos.PricingRequest req) {
        return catalogService.createPricing(req);
    }

    @PutMapping("/pricings/{id}")
    @PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
    public Object updatePricing(@PathVariable Long id, @Valid @RequestBody CatalogDtos.PricingRequest req) {
        return catalogService.updatePricing(id, req);
    }

    @DeleteMapping("/pricings/{id}")
    @PreAuthorize("hasRole('ADMIN')")
    public void deletePricing(@PathVariable Long id) {
        catalogService.deletePricing(id);
    }
    
    /**
     * Both parameters are required, so a request missing either is rejected with 400 before the
     * handler runs; when no pricing matches in the current site the service throws a not-found
     * ApiException.
     */
    @GetMapping("/pricings/lookup")
    public Object lookupPricing(@RequestParam Long serviceId, @RequestParam Long articleTypeId) {
        return catalogService.getPricingForServiceAndType(serviceId, articleTypeId);
    }
}
