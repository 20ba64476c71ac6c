/*
 * Holds queries over discounts for one site: a single discount by id, and the discounts whose date
 * range covers a given day. With a null customerId, the condition d.customerId = :customerId
 * matches no row, so the date query returns only the global discounts.
 */
package com.rennorex.domain.discount;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface DiscountRepository extends JpaRepository<Discount, Long>, JpaSpecificationExecutor<Discount> {

    /**
     * Empty when the id exists but belongs to another site, so a caller cannot load a discount
     * from a different site through this method.
     */
    Optional<Discount> findByIdAndSiteId(Long id, Long siteId);

    /**
     * The site's discounts in force on the date, for that customer or for everyone.
     */
    @Query("""
                SELECT d FROM Discount d
                WHERE d.siteId = :siteId
                AND (d.customerId = :customerId OR d.customerId IS NULL)
                AND d.startDate <= :date
                AND d.endDate >= :date
            """)
    List<Discount> findActiveDiscountsForCustomer(@Param("siteId") Long siteId,
            @Param("customerId") Long customerId, @Param("date") LocalDate date);
}
