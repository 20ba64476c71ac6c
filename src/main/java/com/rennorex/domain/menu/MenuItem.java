/*
 * Maps one node of the navigation tree to menu_items. Each node has a label, an optional unique
 * path, an icon, a sort order, an active flag, a parent link and the set of roles allowed to see
 * it. The parent field holds the link. The children list only mirrors it.
 */
package com.rennorex.domain.menu;

import com.rennorex.common.entity.BaseEntity;
import com.rennorex.domain.user.RoleCode;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * One entry of the navigation tree. A root has no parent; an empty set of allowed roles means
 * every role may see it.
 */
@Entity
@Table(name = "menu_items")
@Getter
@Setter
public class MenuItem extends BaseEntity {

    @Column(nullable = false, length = 120)
    private String label;

    /**
     * Optional, but when present no two items may share it.
     */
    @Column(unique = true, length = 160)
    private String path;

    @Column(length = 60)
    private String icon;

    /**
     * Orders items among their siblings. The repository sorts root items by this value in
     * ascending order.
     */
    @Column(nullable = false)
    private int sortOrder;

    @Column(nullable = false)
    private boolean active = true;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parent_id")
    private MenuItem parent;

    /**
     * The inverse side, with no cascade. Adding to this list alone changes nothing in the
     * database; the child's parent must be set and the child saved.
     */
    @OneToMany(mappedBy = "parent")
    private List<MenuItem> children = new ArrayList<>();

    /**
     * Loaded eagerly with every item and stored as role names in menu_item_roles.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "menu_item_roles", joinColumns = @JoinColumn(name = "menu_item_id"))
    @Enumerated(EnumType.STRING)
    @Column(name = "role_code", length = 40)
    private Set<RoleCode> allowedRoles = new HashSet<>();
}
