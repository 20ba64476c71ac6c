/*
 * REST endpoints under /api/v1/accounting that hand each call straight to AccountingService for
 * entries, a per-journal report and settings. The class-level @PreAuthorize requires ADMIN,
 * ACCOUNTANT or MANAGER for every method. With @Valid, the request bodies are bean-validated
 * before the service runs, so a blank journal code, account code, label, setting key or setting
 * value is rejected. The return type is Object, so the JSON shape is whatever the service returns.
 */
package com.rennorex.modules.accounting;

import jakarta.validation.Valid;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/accounting")
@PreAuthorize("hasAnyRole('ADMIN','ACCOUNTANT','MANAGER')")
public class AccountingController {
    private final AccountingService accountingService;

    public AccountingController(AccountingService accountingService) {
        this.accountingService = accountingService;
    }

    @GetMapping("/entries")
    public Object entries() {
        return accountingService.entries();
    }

    @PostMapping("/entries")
    public Object create(@Valid @RequestBody AccountingService.EntryRequest req) {
        return accountingService.create(req);
    }

    /**
     * The whole entry is replaced from the body, so an optional field left out falls back to its
     * default and does not keep the old value.
     */
    @PutMapping("/entries/{id}")
    public Object update(@PathVariable Long id, @Valid @RequestBody AccountingService.EntryRequest req) {
        return accountingService.update(id, req);
    }

    /**
     * Returns no body; an unknown id, or an id from another site, gets the service's not-found
     * error.
     */
    @DeleteMapping("/entries/{id}")
    public void delete(@PathVariable Long id) {
        accountingService.delete(id);
    }

    /**
     * Worked out on each call from all of the current site's entries; nothing is stored.
     */
    @GetMapping("/reports")
    public Object reports() {
        return accountingService.reports();
    }

    @GetMapping("/settings")
    public Object settings() {
        return accountingService.settings();
    }

    @PostMapping("/settings")
    public Object createSetting(@Valid @RequestBody AccountingService.SettingRequest req) {
        return accountingService.createSetting(req);
    }

    /**
     * Key, value and description are all overwritten, so leaving out the description clears it.
     */
    @PutMapping("/settings/{id}")
    public Object updateSetting(@PathVariable Long id, @Valid @RequestBody AccountingService.SettingRequest req) {
        return accountingService.updateSetting(id, req);
    }
}
