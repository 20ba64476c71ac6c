/*
 * Request and response records for discounts: the request marks its required fields @NotNull, and
 * the response adds the resolved customer name, the active flag and the creator.
 */
package com.rennorex.modules.discount.dto;

import jakarta.validation.constraints.NotNull;

import java.math.BigDecimal;
import java.time.LocalDate;

public class DiscountDtos {

    public record DiscountRequest(
            Long customerId, // Optionnel (null = globale)
            @NotNull String name,
            @NotNull BigDecimal rate,
            @NotNull LocalDate startDate,
            @NotNull LocalDate endDate
    ) {}

    /**
     * customerName holds either GLOBAL or a resolved full name.
     */
    public record DiscountResponse(
            Long id,
            Long customerId,
            String customerName,
            String name,
            BigDecimal rate,
            LocalDate startDate,
            LocalDate endDate,
            boolean active,
            String createdBy
    ) {}
}
