/*
 * Holds queries over ironing invoices. It finds one by id and site with or without its lines,
 * finds the highest id overall, and runs a payment search. That search left-joins the customer so
 * counter invoices without a customer stay in the results. For such rows the customer fields are
 * null, so only the invoice number can match q.
 */
package com.rennorex.domain.ironing;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface IroningInvoiceRepository extends JpaRepository<IroningInvoice, Long>, JpaSpecificationExecutor<IroningInvoice> {

    /**
     * Does not load the lines. Use the fetch variant when they are read after the transaction
     * ends.
     */
    Optional<IroningInvoice> findByIdAndSiteId(Long id, Long siteId);

    /**
     * Has no site condition: it returns the highest-id ironing invoice across all sites.
     */
    Optional<IroningInvoice> findTopByOrderByIdDesc();

    /**
     * LEFT keeps an invoice that has no lines. DISTINCT collapses the one row per line back into a
     * single invoice.
     */
    @Query("SELECT DISTINCT i FROM IroningInvoice i LEFT JOIN FETCH i.lines WHERE i.id = :id AND i.siteId = :siteId")
    Optional<IroningInvoice> findByIdAndSiteIdFetchLines(@Param("id") Long id, @Param("siteId") Long siteId);

    /**
     * The site's ironing invoices whose number, or customer's first name, last name or phone,
     * contains q.
     */
    @Query("""
                SELECT DISTINCT i FROM IroningInvoice i
                LEFT JOIN FETCH i.customer c
                LEFT JOIN FETCH i.lines
                WHERE i.siteId = :siteId
                AND (LOWER(i.invoiceNumber) LIKE LOWER(CONCAT('%', :q, '%'))
                     OR LOWER(c.firstName) LIKE LOWER(CONCAT('%', :q, '%'))
                     OR LOWER(c.lastName) LIKE LOWER(CONCAT('%', :q, '%'))
                     OR c.phone LIKE CONCAT('%', :q, '%'))
            """)
    List<IroningInvoice> searchForPayment(@Param("siteId") Long siteId, @Param("q") String q);
}
