package com.rennorex.common.dto;

import java.util.List;

import org.springframework.data.domain.Page;

/**
 * One page of a search: its rows, the zero-based page number, the page size and the totals.
 */
public record PageResponse<T>(List<T> content, int page, int size, long totalElements, int totalPages) {

    public static <T> PageResponse<T> from(Page<T> page) {
        return new PageResponse<>(page.getContent(), page.getNumber(), page.getSize(),
                page.getTotalElements(), page.getTotalPages());
    }
}
