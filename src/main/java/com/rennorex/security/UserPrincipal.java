/*
 * Adapts an AppUser to Spring Security's UserDetails by delegating the password, username and
 * enabled flag to it and turning its roles into authorities.
 */
package com.rennorex.security;

import com.rennorex.domain.user.AppUser;

import java.util.Collection;

import lombok.Getter;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * The signed-in user, with one authority ROLE_&lt;code&gt; per role.
 */
@Getter
public class UserPrincipal implements UserDetails {

    private final AppUser user;

    public UserPrincipal(AppUser user) {
        this.user = user;
    }

    public Long getId() {
        return user.getId();
    }

    /**
     * Each role code becomes ROLE_ plus the code, so a code ADMIN gives ROLE_ADMIN, the form that
     * hasRole('ADMIN') checks.
     */
    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        return user.getRoles().stream()
                .map(r -> new SimpleGrantedAuthority("ROLE_" + r.getCode().name()))
                .toList();
    }

    @Override
    public String getPassword() {
        return user.getPassword();
    }

    @Override
    public String getUsername() {
        return user.getUsername();
    }

    @Override
    public boolean isEnabled() {
        return user.isEnabled();
    }
}
