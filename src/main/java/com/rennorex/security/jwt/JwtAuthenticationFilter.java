/*
 * Runs once per request, turning a Bearer token into an authenticated security context and a
 * TenantContext entry holding the token's site id and username. Parse or lookup failures are
 * swallowed, so the request goes on anonymously and the entry point or method security answers
 * later. TenantContext is cleared in finally, so a pooled thread does not carry one request's site
 * into the next.
 */
package com.rennorex.security.jwt;

import com.rennorex.security.AppUserDetailsService;
import com.rennorex.tenant.TenantContext;

import io.jsonwebtoken.Claims;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Authenticates a request from its Bearer token and sets the tenant site from the token's siteId
 * claim. A missing or invalid token leaves the request anonymous.
 */
public class JwtAuthenticationFilter extends OncePerRequestFilter {

    private final JwtService jwtService;
    private final AppUserDetailsService userDetailsService;

    public JwtAuthenticationFilter(JwtService jwtService, AppUserDetailsService userDetailsService) {
        this.jwtService = jwtService;
        this.userDetailsService = userDetailsService;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        String header = request.getHeader("Authorization");
        try {
            if (header != null && header.startsWith("Bearer ")) {
                // substring(7) drops the seven characters of the "Bearer " prefix.
                authenticate(header.substring(7));
            }
            chain.doFilter(request, response);
        } finally {
            TenantContext.clear();
        }
    }

    private void authenticate(String token) {
        try {
            Claims claims = jwtService.parse(token);
            UserDetails user = userDetailsService.loadUserByUsername(claims.getSubject());
            SecurityContextHolder.getContext().setAuthentication(
                    new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities()));
            // A token without a siteId claim, such as the one login returns, still authenticates
            // but leaves the site null, so requireSiteId later answers 400.
            Number siteId = claims.get("siteId", Number.class);
            TenantContext.set(siteId == null ? null : siteId.longValue(), user.getUsername());
        } catch (RuntimeException e) {
            SecurityContextHolder.clearContext();
        }
    }
}
