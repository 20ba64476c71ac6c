/*
 * Exposes the authentication endpoints under /api/v1/auth, and each one hands its work to
 * AuthService. Login, forgot-password and reset-password work from the request body alone. Site
 * selection, me and change-password act on the signed-in user taken from the security principal.
 * Quick reset is limited to admins and managers. Endpoints that return void answer with an empty
 * body.
 */
package com.rennorex.modules.auth;

import com.rennorex.modules.auth.dto.AuthResponse;
import com.rennorex.modules.auth.dto.ChangeMyPasswordRequest;
import com.rennorex.modules.auth.dto.ForgotPasswordRequest;
import com.rennorex.modules.auth.dto.LoginRequest;
import com.rennorex.modules.auth.dto.QuickResetPasswordRequest;
import com.rennorex.modules.auth.dto.ResetPasswordRequest;
import com.rennorex.security.UserPrincipal;
import com.rennorex.tenant.TenantContext;

import jakarta.validation.Valid;

import java.util.Map;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/auth")
public class AuthController {

    private final AuthService authService;

    public AuthController(AuthService authService) {
        this.authService = authService;
    }

    @PostMapping("/login")
    public AuthResponse login(@Valid @RequestBody LoginRequest req) {
        // The body is validated before the call. If an AuthenticationException escapes,
        // ApiExceptionHandler answers 401 with one fixed message.
        return authService.login(req);
    }

    @PostMapping("/select-site/{siteId}")
    public AuthResponse selectSite(@AuthenticationPrincipal UserPrincipal principal, @PathVariable Long siteId) {
        // Passes the user from the principal, not a user id from the request, so a caller can only
        // select a site for themselves.
        return authService.selectSite(principal.getUser(), siteId);
    }

    @GetMapping("/me")
    public AuthResponse me(@AuthenticationPrincipal UserPrincipal principal) {
        // The site comes from TenantContext for this request rather than from a parameter.
        return authService.me(principal.getUser(), TenantContext.getSiteId());
    }

    @PostMapping("/forgot-password")
    public Map<String, String> forgotPassword(@Valid @RequestBody ForgotPasswordRequest req) {
        return authService.forgotPassword(req);
    }

    @PostMapping("/reset-password")
    public void resetPassword(@Valid @RequestBody ResetPasswordRequest req) {
        authService.resetPassword(req);
    }

    @PostMapping("/change-password")
    public void changePassword(@AuthenticationPrincipal UserPrincipal principal,
                               @Valid @RequestBody ChangeMyPasswordRequest req) {
        // Acts only on the signed-in user. Both passwords must be non-blank, or validation rejects
        // the body first.
        authService.changeMyPassword(principal.getUser(), req);
    }

    /**
     * Restricted to the roles of the "Gestion des utilisateurs" menu.
     */
    @PostMapping("/quick-reset-password")
    @PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
    public void quickResetPassword(@Valid @RequestBody QuickResetPasswordRequest req) {
        // hasAnyRole checks the ROLE_ADMIN or ROLE_MANAGER authority before the body reaches the
        // service.
        authService.quickResetPassword(req);
    }
}
