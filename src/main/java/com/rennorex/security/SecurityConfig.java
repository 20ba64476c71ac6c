/*
 * Builds the stateless security setup: a filter chain that opens login and password recovery and
 * demands authentication everywhere else, the bcrypt encoder, the exposed AuthenticationManager,
 * and the auditor that fills createdBy. The JWT filter added to the chain authenticates each
 * request and fills TenantContext. The auditor bean later reads that context, so it sees a
 * username only while the filter has set one on the current thread.
 */
package com.rennorex.security;

import com.rennorex.security.jwt.JwtAuthenticationFilter;
import com.rennorex.security.jwt.JwtService;
import com.rennorex.tenant.TenantContext;

import java.util.Optional;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.domain.AuditorAware;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.authentication.configuration.AuthenticationConfiguration;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.HttpStatusEntryPoint;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

/**
 * Stateless JWT security: the auth endpoints that need no account are open, everything else needs
 * a valid token (401), and the @PreAuthorize rules of the controllers answer 403.
 */
@Configuration
@EnableMethodSecurity
public class SecurityConfig {

    /**
     * No session is created, so every request must carry its own token. The JWT filter runs before
     * the username/password filter, so the context is filled before authorization is decided. An
     * unauthenticated request to any other path answers a bare 401 through the entry point, not a
     * redirect, as AuthApiTest expects for a missing or garbage token.
     */
    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http, JwtService jwtService,
                                                   AppUserDetailsService userDetailsService) throws Exception {
        return http
                .csrf(csrf -> csrf.disable())
                .sessionManagement(s -> s.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .authorizeHttpRequests(auth -> auth
                        .requestMatchers("/api/v1/auth/login", "/api/v1/auth/forgot-password",
                                "/api/v1/auth/reset-password", "/error").permitAll()
                        .anyRequest().authenticated())
                .exceptionHandling(e -> e.authenticationEntryPoint(new HttpStatusEntryPoint(HttpStatus.UNAUTHORIZED)))
                .addFilterBefore(new JwtAuthenticationFilter(jwtService, userDetailsService),
                        UsernamePasswordAuthenticationFilter.class)
                .build();
    }

    @Bean
    public PasswordEncoder passwordEncoder() {
        return new BCryptPasswordEncoder();
    }

    /**
     * Publishes Spring's configured AuthenticationManager as a bean so login code can inject it.
     */
    @Bean
    public AuthenticationManager authenticationManager(AuthenticationConfiguration configuration) throws Exception {
        return configuration.getAuthenticationManager();
    }

    /**
     * Fills createdBy with the username of the request's token.
     */
    @Bean
    public AuditorAware<String> auditorAware() {
        // The result is empty when no username is set, for example on anonymous requests or work
        // running outside a filtered request thread.
        return () -> Optional.ofNullable(TenantContext.getUsername());
    }
}
