package com.rennorex.domain.invoice;

/**
 * DEPOSIT means part of the amount has been paid.
 */
public enum PaymentStatus {
    UNPAID,
    DEPOSIT,
    PAID
}
