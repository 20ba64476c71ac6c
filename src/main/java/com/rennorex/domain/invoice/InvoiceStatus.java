/*
 * Lists the lifecycle states of a laundry deposit. They are stored by name in the invoices table.
 */
package com.rennorex.domain.invoice;

public enum InvoiceStatus {
    DRAFT,
    VALIDATED,
    READY,
    PARTIALLY_PICKED_UP,
    PICKED_UP,
    CANCELLED
}
