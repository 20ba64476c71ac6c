/*
 * Exposes customer search, read, create, update and delete under /api/v1/customers. Each call goes
 * straight to CustomerService. Request bodies are validated before the service runs, and only
 * delete carries a role check of its own.
 */
package com.rennorex.modules.customer;

import com.rennorex.common.dto.PageResponse;
import com.rennorex.modules.customer.dto.CustomerDtos.CustomerRequest;
import com.rennorex.modules.customer.dto.CustomerDtos.CustomerResponse;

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

@RestController
@RequestMapping("/api/v1/customers")
public class CustomerController {
    private final CustomerService customerService;

    public CustomerController(CustomerService customerService) {
        this.customerService = customerService;
    }

    /**
     * Optional filters arrive as null when absent. Without page or size the first page of 50 is
     * returned.
     */
    @GetMapping
    public PageResponse<CustomerResponse> search(
        @RequestParam(required = false) String q,
        @RequestParam(required = false) Boolean blacklisted,
        @RequestParam(defaultValue = "0") int page,
        @RequestParam(defaultValue = "50") int size) {
        return customerService.search(q, blacklisted, page, size);
    }

    @GetMapping("/{id}")
    public CustomerResponse get(@PathVariable Long id) {
        return customerService.get(id);
    }

    @PostMapping
    public CustomerResponse create(@Valid @RequestBody CustomerRequest req) {
        // A body that fails the constraints on CustomerRequest is rejected before this call.
        return customerService.create(req);
    }

    @PutMapping("/{id}")
    public CustomerResponse update(@PathVariable Long id, @Valid @RequestBody CustomerRequest req) {
        return customerService.update(id, req);
    }

    /**
     * Restricted to ADMIN or MANAGER. The other endpoints here have no method-level role check.
     */
    @DeleteMapping("/{id}")
    @PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
    public void delete(@PathVariable Long id) {
        customerService.delete(id);
    }
}
