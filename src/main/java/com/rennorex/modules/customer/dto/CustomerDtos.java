/*
 * Request and response records for customers; only the first and last names are required. The
 * response adds the generated number, the blacklist state and the creation audit fields.
 */
package com.rennorex.modules.customer.dto;

import jakarta.validation.constraints.NotBlank;

import java.time.Instant;

public final class CustomerDtos {

    private CustomerDtos() {}

    /**
     * A null blacklisted flag is stored as false by the service.
     */
    public record CustomerRequest(@NotBlank String firstName, @NotBlank String lastName, String phone,
                                  String phoneSecondary, String email, String address,
                                  Boolean blacklisted, String blacklistReason) {}

    public record CustomerResponse(Long id, String customerNumber, String firstName, String lastName,
                                   String phone, String phoneSecondary, String email, String address,
                                   boolean blacklisted, String blacklistReason,
                                   String createdBy, Instant createdAt) {}
}
