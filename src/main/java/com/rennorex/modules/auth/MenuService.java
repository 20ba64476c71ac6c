/*
 * Builds the menu tree a user may see and checks requested paths against it. menusFor starts from
 * the active root items in sort order and keeps those whose role restriction the user meets. It
 * converts them recursively with toDto and drops roots that have neither a path nor visible
 * children. assertPathAllowed rebuilds that tree and throws forbidden unless some node carries
 * exactly the given path.
 */
package com.rennorex.modules.auth;

import com.rennorex.common.exception.ApiException;
import com.rennorex.domain.menu.MenuItem;
import com.rennorex.domain.menu.MenuItemRepository;
import com.rennorex.domain.site.Site;
import com.rennorex.domain.user.AppUser;
import com.rennorex.domain.user.Role;
import com.rennorex.domain.user.RoleCode;
import com.rennorex.modules.auth.dto.MenuNodeDto;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MenuService {

    private final MenuItemRepository menuItemRepository;

    public MenuService(MenuItemRepository menuItemRepository) {
        this.menuItemRepository = menuItemRepository;
    }

    @Transactional(readOnly = true)
    public List<MenuNodeDto> menusFor(AppUser user, Site site) {
        Set<RoleCode> roles = user.getRoles().stream().map(Role::getCode).collect(Collectors.toSet());
        boolean isAdmin = roles.contains(RoleCode.ADMIN);
        List<MenuItem> roots = menuItemRepository.findByParentIsNullAndActiveTrueOrderBySortOrderAsc();
        return roots.stream()
                .filter(item -> allowed(item, roles, isAdmin, site))
                .map(item -> toDto(item, roles, isAdmin, site))
                .filter(dto -> dto.path() != null || (dto.children() != null && !dto.children().isEmpty()))
                .toList();
    }

    /**
     * Children are kept only when active and allowed, then sorted by sortOrder and converted
     * recursively. Unlike roots, a child with neither a path nor children is not dropped.
     */
    private MenuNodeDto toDto(MenuItem item, Set<RoleCode> roles, boolean isAdmin, Site site) {
        List<MenuNodeDto> children = item.getChildren().stream()
                .filter(MenuItem::isActive)
                .filter(child -> allowed(child, roles, isAdmin, site))
                .sorted((a, b) -> Integer.compare(a.getSortOrder(), b.getSortOrder()))
                .map(child -> toDto(child, roles, isAdmin, site))
                .toList();

        return new MenuNodeDto(item.getId(), item.getLabel(), item.getPath(), item.getIcon(), item.getSortOrder(), children);
    }

    /**
     * A null or empty allowedRoles list means no restriction, so every user sees the item.
     */
    private boolean allowed(MenuItem item, Set<RoleCode> roles, boolean isAdmin, Site site) {
        // L'ADMIN voit tout ; sinon un item restreint doit autoriser l'un des rôles de l'utilisateur
        if (item.getAllowedRoles() != null && !item.getAllowedRoles().isEmpty() && !isAdmin) {
            return item.getAllowedRoles().stream().anyMatch(roles::contains);
        }
        return true;
    }

    @Transactional(readOnly = true)
    public void assertPathAllowed(AppUser user, Site site, String path) {
        boolean ok = menusFor(user, site).stream().anyMatch(m -> containsPath(m, path));
        if (!ok) {
            throw ApiException.forbidden("Accès refusé à la ressource demandée");
        }
    }

    /**
     * Matching is exact string equality, so a path with a trailing slash or a query part does not
     * match. The path must be non-null, or equals throws.
     */
    private boolean containsPath(MenuNodeDto node, String path) {
        if (path.equals(node.path())) return true;
        return node.children() != null && node.children().stream().anyMatch(c -> containsPath(c, path));
    }
}
