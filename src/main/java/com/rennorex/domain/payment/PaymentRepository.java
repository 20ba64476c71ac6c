/*
 * Spring Data builds these queries from the method names: lookup inside a site, the latest
 * payment, date-window reports and per-invoice histories in time order.
 */
package com.rennorex.domain.payment;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface PaymentRepository extends JpaRepository<Payment, Long>, JpaSpecificationExecutor<Payment> {
    Optional<Payment> findByIdAndSiteId(Long id, Long siteId);
    /**
     * Takes the highest id across all sites, not one site, and gives an empty Optional when the
     * table has no rows.
     */
    Optional<Payment> findTopByOrderByIdDesc();
    /**
     * Between includes both bounds, so a payment stamped exactly at end is counted here but not by
     * the half-open variant below.
     */
    List<Payment> findBySiteIdAndPaymentDateTimeBetween(Long siteId, LocalDateTime start, LocalDateTime end);
    /**
     * Half-open: start is included and end is excluded, as in the pickup line queries.
     */
    List<Payment> findBySiteIdAndPaymentDateTimeGreaterThanEqualAndPaymentDateTimeLessThan(Long siteId,
            LocalDateTime start, LocalDateTime end);
    List<Payment> findByInvoiceIdOrderByPaymentDateTimeAsc(Long invoiceId);
    List<Payment> findByIroningInvoiceIdOrderByPaymentDateTimeAsc(Long ironingInvoiceId);

    /**
     * Fetches invoice, ironing invoice and customer with each page instead of lazily row by row.
     */
    @EntityGraph(attributePaths = {"invoice", "ironingInvoice", "customer"})
    @Override
    Page<Payment> findAll(Specification<Payment> spec, Pageable pageable);
}
