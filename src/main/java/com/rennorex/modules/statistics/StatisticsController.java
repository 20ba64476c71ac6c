/*
 * Serves quarterly statistics to ADMIN and MANAGER callers, forwarding year and quarter to
 * StatisticsService for either a summary or a matrix view.
 */
package com.rennorex.modules.statistics;

import com.rennorex.modules.statistics.dto.StatisticsDtos;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * ADMIN and MANAGER, the roles of the "Statistiques" menu.
 */
@RestController
@RequestMapping("/api/v1/statistics")
@PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
public class StatisticsController {
    private final StatisticsService statisticsService;

    public StatisticsController(StatisticsService statisticsService) {
        this.statisticsService = statisticsService;
    }

    /**
     * Both parameters are required, so Spring rejects a request missing either one before the
     * service is called. This controller does not check that quarter falls in any range.
     */
    @GetMapping("/summary")
    public StatisticsDtos.SummaryReportResponse summary(@RequestParam int year, @RequestParam int quarter) {
        return statisticsService.getSummaryReport(year, quarter);
    }

    @GetMapping("/matrix")
    public StatisticsDtos.QuarterlyMatrixResponse matrix(@RequestParam int year, @RequestParam int quarter) {
        return statisticsService.getQuarterlyMatrix(year, quarter);
    }
}
