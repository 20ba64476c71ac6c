/*
 * Defines the data that invoice requests and responses carry: a request with its lines, a full
 * invoice response with its lines, and a pickup view with per-line remaining quantities. The
 * records hold no logic. Their constraint annotations take effect only when a caller asks Bean
 * Validation to check them.
 */
package com.rennorex.modules.invoice.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

public final class InvoiceDtos {
    /**
     * Private, so the class only serves as a holder for the nested records.
     */
    private InvoiceDtos() {}

    /**
     * Only designation (non-blank) and quantity (non-null) are constrained; the ids, brand,
     * observation and unitPrice may be null.
     */
    public record InvoiceLineRequest(
        Long articleTypeId,
        Long articleId,
        Long colorId,
        String brand,
        String observation,
        @NotBlank String designation,
        @NotNull Integer quantity,
        BigDecimal unitPrice
    ) {}

    /**
     * The first and last names, serviceId and expectedPickupDate are required. validate is a
     * primitive, so unlike the boxed fields it can never be null.
     */
    public record InvoiceRequest(
        Long customerId,
        @NotBlank String firstName,
        @NotBlank String lastName,
        String phone,
        String phoneSecondary,
        String email,
        @NotNull Long serviceId,
        LocalDateTime depositDateTime,
        @NotNull LocalDate expectedPickupDate,
        Integer articleCount,
        BigDecimal discountPercent,
        BigDecimal taxRate,
        String notes,
        List<InvoiceLineRequest> lines,
        boolean validate
    ) {}

    /**
     * quantity and quantityPickedUp are primitive ints, so they are never null, while the storage
     * location fields may be.
     */
    public record InvoiceLineResponse(
        Long id,
        Long articleTypeId,
        Long articleId,
        Long colorId,
        String brand,
        String observation,
        String designation,
        int quantity,
        BigDecimal unitPrice,
        BigDecimal lineTotal,
        int quantityPickedUp,
        Long storageLocationId,
        String storageLocationLabel
    ) {}

    public record InvoiceResponse(
        Long id,
        String invoiceNumber,
        Long customerId,
        String customerName,
        String customerPhone,
        Long serviceId,
        String serviceLabel,
        LocalDateTime depositDateTime,
        LocalDate expectedPickupDate,
        int articleCount,
        BigDecimal amountHt,
        BigDecimal discountPercent,
        BigDecimal discountAmount,
        BigDecimal amountAfterDiscount,
        BigDecimal taxRate,
        BigDecimal taxAmount,
        BigDecimal amountTtc,
        BigDecimal amountPaid,
        BigDecimal amountDue,
        String status,
        String paymentStatus,
        String notes,
        String createdBy,
        List<InvoiceLineResponse> lines
    ) {}

    public record InvoicePickupDetailsDto(
        Long invoiceId,
        String invoiceNumber,
        String customerName,
        String customerPhone,
        String status,
        String paymentStatus,
        BigDecimal amountTtc,
        BigDecimal amountPaid,
        BigDecimal amountDue,
        List<InvoicePickupLineDto> lines
    ) {}

    /**
     * Carries totalQuantity, quantityPickedUp and remainingQuantity as separate values; nothing
     * here ties them together, so whoever builds it must keep them consistent.
     */
    public record InvoicePickupLineDto(
        Long invoiceLineId,
        String designation,
        String brand,
        String observation,
        int totalQuantity,
        int quantityPickedUp,
        int remainingQuantity,
        BigDecimal unitPrice,
        BigDecimal lineTotal,
        Long storageLocationId,
        String storageLocationLabel
    ) {}
}
