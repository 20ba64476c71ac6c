/*
 * One menu entry together with its visible children, nested recursively.
 */
package com.rennorex.modules.auth.dto;

import java.util.List;

public record MenuNodeDto(
        Long id,
        String label,
        String path,
        String icon,
        Integer sortOrder,
        List<MenuNodeDto> children
) { }
