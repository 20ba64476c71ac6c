package com.rennorex.domain.pickup;

import com.rennorex.modules.statistics.dto.StatisticsDtos;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Repository pour les lignes de retrait
 * Utilisé pour le calcul de la répartition des types de service
 */
public interface PickupLineRepository extends JpaRepository<PickupLine, Long> {
    
    /**
     * Récupère toutes les lignes de retrait d'un site sur une période
     * @param siteId Identifiant du site
     * @param start Date de début (incluse)
     * @param end Date de fin (exclue)
     * @return Liste des lignes de retrait
     */
    @Query("""
                SELECT pl FROM PickupLine pl
                JOIN pl.pickup p
                WHERE p.siteId = :siteId
                AND p.pickupDateTime >= :start
                AND p.pickupDateTime < :end
            """)
    List<PickupLine> findLinesForMatrix(@Param("siteId") Long siteId,
            @Param("start") LocalDateTime start,
            @Param("end") LocalDateTime end);

    /**
     * Groups by the service label, so services with the same label are merged into one row. The
     * path through p.invoice.service is an inner join, so pickups whose invoice has no service are
     * left out. The date range is half-open: start is included and end is excluded.
     */
    @Query("""
                SELECT new com.rennorex.modules.statistics.dto.StatisticsDtos$ServiceDistribution(
                    p.invoice.service.label,
                    SUM(pl.quantity)
                )
                FROM PickupLine pl
                JOIN pl.pickup p
                WHERE p.siteId = :siteId
                AND p.pickupDateTime >= :start
                AND p.pickupDateTime < :end
                GROUP BY p.invoice.service.label
            """)
    List<StatisticsDtos.ServiceDistribution> findPickupDistributionByService(@Param("siteId") Long siteId,
            @Param("start") LocalDateTime start,
            @Param("end") LocalDateTime end);

    /**
     * Only the month number is compared, with no year. For example, month 3 adds up every March on
     * the site. COALESCE returns 0 instead of null when no lines match, which the primitive long
     * return type needs.
     */
    @Query("""
                SELECT COALESCE(SUM(pl.quantity), 0)
                FROM PickupLine pl
                JOIN pl.pickup p
                WHERE p.siteId = :siteId
                AND MONTH(p.pickupDateTime) = :month
            """)
    long countPickedUpArticlesByMonth(@Param("siteId") Long siteId, @Param("month") int month);
}
