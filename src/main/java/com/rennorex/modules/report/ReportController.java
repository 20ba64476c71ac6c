/*
 * Exposes two read-only report endpoints under /api/v1/reports that pass their optional search
 * text and date bounds straight to ReportService. There is no role check here, so any
 * authenticated caller reaches them.
 */
package com.rennorex.modules.report;

import com.rennorex.common.dto.PageResponse;

import java.time.LocalDate;
import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/reports")
public class ReportController {
    private final ReportService reportService;

    public ReportController(ReportService reportService) {
        this.reportService = reportService;
    }

    /**
     * Returns a plain list of groups rather than a page, so the whole filtered range comes back in
     * one response. from and to bind as ISO dates when present and stay null when absent.
     */
    @GetMapping("/cash-register")
    public List<ReportService.DailyCashReportGroup> cashRegister(
        @RequestParam(required = false) String q,
        @RequestParam(required = false) LocalDate from,
        @RequestParam(required = false) LocalDate to) {
        return reportService.cashRegisterGrouped(q, from, to);
    }

    /**
     * Paging defaults to page 0 with 50 rows when the client sends no page or size.
     */
    @GetMapping("/unpaid")
    public PageResponse<ReportService.UnpaidRow> unpaid(
        @RequestParam(required = false) String q,
        @RequestParam(required = false) LocalDate from,
        @RequestParam(required = false) LocalDate to,
        @RequestParam(defaultValue = "0") int page,
        @RequestParam(defaultValue = "50") int size) {
        return reportService.unpaid(q, from, to, page, size);
    }
}
