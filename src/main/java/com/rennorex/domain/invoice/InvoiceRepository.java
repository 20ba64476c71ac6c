/*
 * Holds the invoice queries used by the services. The fetch queries load an invoice together with
 * its lines in one statement so the lines can be read after the transaction ends. There is a
 * free-text search over the number and the customer's name and phone; the name and number tests
 * ignore case, while the phone test is case-sensitive. The remaining queries find the highest id
 * overall and the invoices of a site deposited in a time range.
 */
package com.rennorex.domain.invoice;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface InvoiceRepository extends JpaRepository<Invoice, Long>, JpaSpecificationExecutor<Invoice> {

    /**
     * LEFT keeps an invoice that has no lines. DISTINCT collapses the one row per line back into a
     * single invoice.
     */
    @Query("SELECT DISTINCT i FROM Invoice i LEFT JOIN FETCH i.lines WHERE i.id = :id AND i.siteId = :siteId")
    Optional<Invoice> findByIdAndSiteIdFetchLines(@Param("id") Long id, @Param("siteId") Long siteId);

    /**
     * Even though the number is unique, the site filter makes a number from another site come back
     * empty.
     */
    @Query("SELECT DISTINCT i FROM Invoice i LEFT JOIN FETCH i.lines WHERE i.invoiceNumber = :number AND i.siteId = :siteId")
    Optional<Invoice> findByInvoiceNumberAndSiteIdFetchLines(@Param("number") String number, @Param("siteId") Long siteId);

    /**
     * The site's invoices whose number, or customer's first name, last name or phone, contains q.
     */
    @Query("""
                SELECT DISTINCT i FROM Invoice i
                JOIN FETCH i.customer c
                LEFT JOIN FETCH i.lines
                WHERE i.siteId = :siteId
                AND (LOWER(i.invoiceNumber) LIKE LOWER(CONCAT('%', :q, '%'))
                     OR LOWER(c.firstName) LIKE LOWER(CONCAT('%', :q, '%'))
                     OR LOWER(c.lastName) LIKE LOWER(CONCAT('%', :q, '%'))
                     OR c.phone LIKE CONCAT('%', :q, '%'))
            """)
    List<Invoice> searchForPayment(@Param("siteId") Long siteId, @Param("q") String q);

    /**
     * Has no site condition: it returns the highest-id invoice across all sites.
     */
    Optional<Invoice> findTopByOrderByIdDesc();

    /**
     * Both ends of the range are included. Invoices whose status equals the given one are left
     * out.
     */
    List<Invoice> findBySiteIdAndDepositDateTimeBetweenAndStatusNot(Long siteId, LocalDateTime start,
            LocalDateTime end, InvoiceStatus status);
}
