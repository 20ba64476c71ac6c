/*
 * Exposes discount search, the discount in force today, create, update and delete under
 * /api/v1/discounts. Each call goes straight to DiscountService. Bodies are validated before the
 * service runs, and only delete checks roles.
 */
package com.rennorex.modules.discount;

import com.rennorex.common.dto.PageResponse;
import com.rennorex.modules.discount.dto.DiscountDtos;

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
@RequestMapping("/api/v1/discounts")
public class DiscountController {
    private final DiscountService discountService;

    public DiscountController(DiscountService discountService) {
        this.discountService = discountService;
    }

    /**
     * The text filter is optional. Without page or size the first page of 50 is returned.
     */
    @GetMapping
    public PageResponse<DiscountDtos.DiscountResponse> search(
        @RequestParam(required = false) String q,
        @RequestParam(defaultValue = "0") int page,
        @RequestParam(defaultValue = "50") int size) {
        return discountService.searchDiscounts(q, page, size);
    }

    /**
     * The discount in force today for the customer, or for everyone; an empty body when none is.
     */
    @GetMapping("/active")
    public DiscountDtos.DiscountResponse active(@RequestParam(required = false) Long customerId) {
        // customerId may be absent, in which case null is passed through to the service.
        return discountService.findActiveDiscountForCustomer(customerId);
    }

    @PostMapping
    public DiscountDtos.DiscountResponse create(@Valid @RequestBody DiscountDtos.DiscountRequest req) {
        // DiscountRequest constraints are checked first, so an invalid body never reaches the
        // service.
        return discountService.createDiscount(req);
    }

    @PutMapping("/{id}")
    public DiscountDtos.DiscountResponse update(@PathVariable Long id, @Valid @RequestBody DiscountDtos.DiscountRequest req) {
        return discountService.updateDiscount(id, req);
    }

    /**
     * Restricted to ADMIN or MANAGER. The other endpoints here have no method-level role check.
     */
    @DeleteMapping("/{id}")
    @PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
    public void delete(@PathVariable Long id) {
        discountService.deleteDiscount(id);
    }
}
