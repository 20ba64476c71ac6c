/*
 * Holds the menu lookups: the active root items in sort order, and a single item found by its
 * path.
 */
package com.rennorex.domain.menu;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MenuItemRepository extends JpaRepository<MenuItem, Long> {

    List<MenuItem> findByParentIsNullAndActiveTrueOrderBySortOrderAsc();

    /**
     * Empty when no item has this path.
     */
    Optional<MenuItem> findByPath(String path);
}
