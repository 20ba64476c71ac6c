/*
 * Holds immutable records that carry statistics results to callers, with no logic of their own.
 * The matrix records describe a month as service columns and one row per customer, each row
 * holding per-service deposit and pickup counts plus totals. A quarter response bundles a list of
 * these month matrices. The summary report combines per-month series, top lists, service and
 * category distributions, and revenue and collection amounts.
 */
package com.rennorex.modules.statistics.dto;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class StatisticsDtos {

    // ----- Matrix DTOs -----
    public record MonthlyMatrixResponse(
            int monthIndex,
            String monthName,
            List<ServiceColumnDto> services,
            List<ClientMatrixRowDto> rows
    ) {}

    public record ServiceColumnDto(Long serviceId, String serviceName) {}
    
    /**
     * serviceStats maps a Long key, the same type as ServiceColumnDto.serviceId, to counts for
     * that service. The three totals are separate ints, and nothing here ties them to the map's
     * contents.
     */
    public record ClientMatrixRowDto(
            Long customerId,
            String customerNumber,
            String customerName,
            Map<Long, ClientServiceStatDto> serviceStats,
            int totalDeposits,
            int totalPickups,
            int totalInStock
    ) {}
    public record ClientServiceStatDto(int deposits, int pickups) {}

    /**
     * Each month in the list carries its own monthIndex and monthName to tell it apart.
     */
    public record QuarterlyMatrixResponse(
            int year,
            int quarter,
            List<MonthlyMatrixResponse> months
    ) {}

    // ----- Summary DTOs -----
    public record SummaryReportResponse(
            int year,
            int quarter,
            List<MonthlyStat> newCustomersPerMonth,
            List<TopCustomer> top10Customers,
            List<MonthlyStat> depositOperationsPerMonth,
            List<MonthlyArticlesStat> articlesDepositedAndPickedUpPerMonth,
            List<ServiceDistribution> depositsByService,
            List<ServiceDistribution> pickupsByService,
            List<CategoryDistribution> depositsByCategory,
            List<TopArticle> top10Articles,
            long readyNotPickedUpCount,
            List<MonthlyRevenue> revenuePerMonth,
            List<MonthlyCollectionStat> collectionsPerMonth
    ) {}

    /**
     * Counts use long and money amounts use BigDecimal, which avoids the rounding error of
     * floating point.
     */
    public record MonthlyStat(String monthName, long count) {}
    public record MonthlyArticlesStat(String monthName, long depositedCount, long pickedUpCount) {}
    public record MonthlyRevenue(String monthName, BigDecimal turnover, BigDecimal collected) {}
    public record MonthlyCollectionStat(String monthName, BigDecimal totalCollected) {}
    public record TopCustomer(Long customerId, String name, String phone, long invoiceCount, BigDecimal totalSpent) {}
    public record TopArticle(String articleName, long quantity) {}
    public record ServiceDistribution(String serviceName, long count) {}
    public record CategoryDistribution(String categoryName, long count) {}
}
