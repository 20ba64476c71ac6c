/*
 * Exposes laundry invoice endpoints under /api/v1/invoices: search, read by id or by number,
 * create, update, validate and delete. Each one forwards to InvoiceService. Bodies are validated
 * before the service runs, and only delete carries its own role check. Validation has its own
 * endpoint for invoices first saved as drafts.
 */
package com.rennorex.modules.invoice;

import com.rennorex.common.dto.PageResponse;
import com.rennorex.modules.invoice.dto.InvoiceDtos;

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
@RequestMapping("/api/v1/invoices")
public class InvoiceController {
    private final InvoiceService invoiceService;

    public InvoiceController(InvoiceService invoiceService) {
        this.invoiceService = invoiceService;
    }

    /**
     * Every filter is optional and arrives as null when absent. Status is passed as a raw string
     * for the service to interpret. Without page or size the first page of 50 is returned.
     */
    @GetMapping
    public PageResponse<InvoiceDtos.InvoiceResponse> search(
        @RequestParam(required = false) String q,
        @RequestParam(required = false) LocalDate from,
        @RequestParam(required = false) LocalDate to,
        @RequestParam(required = false) String status,
        @RequestParam(defaultValue = "0") int page,
        @RequestParam(defaultValue = "50") int size) {
        return invoiceService.search(q, from, to, status, page, size);
    }

    @GetMapping("/{id}")
    public InvoiceDtos.InvoiceResponse get(@PathVariable Long id) {
        return invoiceService.get(id);
    }

    @GetMapping("/number/{number}")
    public InvoiceDtos.InvoiceResponse getByNumber(@PathVariable String number) {
        // Looks up by the invoice number rather than the id, for callers that only have the
        // printed number.
        return invoiceService.getByNumber(number);
    }

    /**
     * Saved as a draft, or validated at once when the request's validate flag is true.
     */
    @PostMapping
    public InvoiceDtos.InvoiceResponse create(@Valid @RequestBody InvoiceDtos.InvoiceRequest req) {
        return invoiceService.create(req);
    }

    @PutMapping("/{id}")
    public InvoiceDtos.InvoiceResponse update(@PathVariable Long id, @Valid @RequestBody InvoiceDtos.InvoiceRequest req) {
        // The whole request body is validated again on update, the same way as on create.
        return invoiceService.update(id, req);
    }

    @PostMapping("/{id}/validate")
    public InvoiceDtos.InvoiceResponse validate(@PathVariable Long id) {
        // Takes no body. It works on the stored invoice with the given id.
        return invoiceService.validate(id);
    }

    /**
     * Restricted to ADMIN or MANAGER. The other invoice endpoints have no method-level role check.
     */
    @DeleteMapping("/{id}")
    @PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
    public void delete(@PathVariable Long id) {
        invoiceService.delete(id);
    }
}
