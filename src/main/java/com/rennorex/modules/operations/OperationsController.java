/*
 * Exposes pickups, ironing invoices, payments, wallet entries and storage under /api/v1. Each
 * handler passes its path variables, query parameters or validated body straight to
 * OperationsService and returns the result unchanged. The controller holds no state beyond that
 * service. Deleting ironing invoices, payments and wallet entries, and updating payments, need the
 * ADMIN or MANAGER role through @PreAuthorize; the other handlers carry no role check of their
 * own. Most handlers return Object, so their JSON shape is whatever the service method produces.
 */
package com.rennorex.modules.operations;

import com.rennorex.common.dto.PageResponse;

import jakarta.validation.Valid;

import java.time.LocalDate;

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

@RestController
@RequestMapping("/api/v1")
public class OperationsController {
    /**
     * The only collaborator, injected once through the constructor and never reassigned.
     */
    private final OperationsService operationsService;

    public OperationsController(OperationsService operationsService) {
        this.operationsService = operationsService;
    }

    @PostMapping("/pickups")
    public Object pickup(@Valid @RequestBody OperationsService.PickupRequest req) {
        return operationsService.createPickup(req);
    }

    /**
     * The filters are optional and arrive as null when absent; page and size default to 0 and 50
     * and are forwarded without any bound check.
     */
    @GetMapping("/pickups")
    public Object pickupHistory(
        @RequestParam(required = false) String q,
        @RequestParam(required = false) LocalDate from,
        @RequestParam(required = false) LocalDate to,
        @RequestParam(defaultValue = "0") int page,
        @RequestParam(defaultValue = "50") int size) {
        return operationsService.pickupHistory(q, from, to, page, size);
    }

    /**
     * Looks the invoice up by its number as text, not by database id.
     */
    @GetMapping("/pickups/invoice/{number}")
    public Object getInvoiceForPickup(@PathVariable String number) {
        return operationsService.getInvoiceForPickup(number);
    }

    @GetMapping("/ironing-invoices/{id}")
    public Object getIroning(@PathVariable Long id) {
        return operationsService.getIroning(id);
    }

    /**
     * Returns nothing, so a successful delete answers with an empty body.
     */
    @DeleteMapping("/ironing-invoices/{id}")
    @PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
    public void deleteIroning(@PathVariable Long id) {
        operationsService.deleteIroning(id);
    }

    @PostMapping("/ironing-invoices")
    public Object createIroning(@Valid @RequestBody OperationsService.IroningRequest req) {
        return operationsService.createIroning(req);
    }

    /**
     * Reuses the create body type; the id of the record to change comes only from the path.
     */
    @PutMapping("/ironing-invoices/{id}")
    public Object updateIroning(@PathVariable Long id, @Valid @RequestBody OperationsService.IroningRequest req) {
        return operationsService.updateIroning(id, req);
    }

    /**
     * Takes the same filter and paging parameters as the pickup history, with the same defaults.
     */
    @GetMapping("/ironing-invoices")
    public Object ironing(
        @RequestParam(required = false) String q,
        @RequestParam(required = false) LocalDate from,
        @RequestParam(required = false) LocalDate to,
        @RequestParam(defaultValue = "0") int page,
        @RequestParam(defaultValue = "50") int size) {
        return operationsService.ironingHistory(q, from, to, page, size);
    }

    @PostMapping("/payments")
    public Object pay(@Valid @RequestBody OperationsService.PaymentRequest req) {
        return operationsService.createPayment(req);
    }

    @GetMapping("/payments")
    public Object payments(
        @RequestParam(required = false) String q,
        @RequestParam(required = false) LocalDate from,
        @RequestParam(required = false) LocalDate to,
        @RequestParam(defaultValue = "0") int page,
        @RequestParam(defaultValue = "50") int size
    ) {
        return operationsService.payments(q, from, to, page, size);
    }

    @GetMapping("/payments/{id}/receipt")
    public Object getPaymentReceipt(@PathVariable Long id) {
        return operationsService.getPaymentReceipt(id);
    }

    /**
     * q is required here, so a request without it fails with a bad-request error before the
     * service is reached.
     */
    @GetMapping("/payments/search")
    public Object searchInvoicesForPayment(@RequestParam String q) {
        return operationsService.searchInvoicesForPayment(q);
    }

    /**
     * Unlike creating a payment, changing one needs ADMIN or MANAGER and uses its own body type.
     */
    @PutMapping("/payments/{id}")
    @PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
    public Object updatePayment(@PathVariable Long id, @Valid @RequestBody OperationsService.PaymentUpdateRequest req) {
        return operationsService.updatePayment(id, req);
    }

    @DeleteMapping("/payments/{id}")
    @PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
    public void deletePayment(@PathVariable Long id) {
        operationsService.deletePayment(id);
    }

    /**
     * The wallet handlers declare WalletResponse as their return type instead of Object.
     */
    @PostMapping("/wallet-entries")
    public OperationsService.WalletResponse createWallet(@Valid @RequestBody OperationsService.WalletRequest req) {
        return operationsService.createWallet(req);
    }

    @PutMapping("/wallet-entries/{id}")
    public OperationsService.WalletResponse updateWallet(@PathVariable Long id, @Valid @RequestBody OperationsService.WalletRequest req) {
        return operationsService.updateWallet(id, req);
    }

    @DeleteMapping("/wallet-entries/{id}")
    @PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
    public void deleteWallet(@PathVariable Long id) {
        operationsService.deleteWallet(id);
    }

    /**
     * Takes only a text filter and paging; unlike the other histories, it has no date range.
     */
    @GetMapping("/wallet-entries")
    public PageResponse<OperationsService.WalletResponse> wallets(
        @RequestParam(required = false) String q,
        @RequestParam(defaultValue = "0") int page, 
        @RequestParam(defaultValue = "50") int size) {
        return operationsService.wallets(q, page, size);
    }

    /**
     * Returns nothing; the service call alone carries the effect, and a body that fails validation
     * never reaches it.
     */
    @PostMapping("/storage/assign")
    public void assignStorage(@Valid @RequestBody OperationsService.StorageRequest req) {
        operationsService.assignStorage(req);
    }

    /**
     * Takes no parameters; any scoping of the locations is left to the service.
     */
    @GetMapping("/storage/locations")
    public Object locations() {
        return operationsService.getLocations();
    }
}
