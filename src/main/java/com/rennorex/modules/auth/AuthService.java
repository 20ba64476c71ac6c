/*
 * Handles login, site selection, profile refresh and password changes, each ending either in a
 * response built by buildResponse or in a saved password. buildResponse issues a JWT whose claims
 * carry the user id, the role names and, when one is chosen, the site id, and pairs it with the
 * user profile, the sites the user may pick and the menu tree from MenuService. Admins may select
 * and see every site; other users only their linked sites. Password resets go through a one-time
 * token valid for two hours, stored by forgotPassword and consumed by resetPassword.
 */
package com.rennorex.modules.auth;

import com.rennorex.common.exception.ApiException;
import com.rennorex.domain.site.Site;
import com.rennorex.domain.site.SiteRepository;
import com.rennorex.domain.user.AppUser;
import com.rennorex.domain.user.AppUserRepository;
import com.rennorex.domain.user.PasswordResetToken;
import com.rennorex.domain.user.PasswordResetTokenRepository;
import com.rennorex.domain.user.RoleCode;
import com.rennorex.modules.auth.dto.AuthResponse;
import com.rennorex.modules.auth.dto.ChangeMyPasswordRequest;
import com.rennorex.modules.auth.dto.ForgotPasswordRequest;
import com.rennorex.modules.auth.dto.LoginRequest;
import com.rennorex.modules.auth.dto.QuickResetPasswordRequest;
import com.rennorex.modules.auth.dto.ResetPasswordRequest;
import com.rennorex.modules.auth.dto.SiteSummaryDto;
import com.rennorex.modules.auth.dto.UserProfileDto;
import com.rennorex.security.UserPrincipal;
import com.rennorex.security.jwt.JwtService;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AuthService {

    private static final Logger log = LoggerFactory.getLogger(AuthService.class);

    private final AuthenticationManager authenticationManager;
    private final AppUserRepository userRepository;
    private final SiteRepository siteRepository;
    private final PasswordResetTokenRepository resetTokenRepository;
    private final PasswordEncoder passwordEncoder;
    private final JwtService jwtService;
    private final MenuService menuService;

    public AuthService(AuthenticationManager authenticationManager,
                       AppUserRepository userRepository,
                       SiteRepository siteRepository,
                       PasswordResetTokenRepository resetTokenRepository,
                       PasswordEncoder passwordEncoder,
                       JwtService jwtService,
                       MenuService menuService) {
        this.authenticationManager = authenticationManager;
        this.userRepository = userRepository;
        this.siteRepository = siteRepository;
        this.resetTokenRepository = resetTokenRepository;
        this.passwordEncoder = passwordEncoder;
        this.jwtService = jwtService;
        this.menuService = menuService;
    }

    /**
     * Credentials are checked by the AuthenticationManager, which throws on failure. The user is
     * then reloaded by the principal id so its roles and sites are read in this transaction, and
     * the token carries no site claim.
     */
    @Transactional
    public AuthResponse login(LoginRequest request) {
        Authentication authentication = authenticationManager.authenticate(
                new UsernamePasswordAuthenticationToken(request.login(), request.password()));

        UserPrincipal principal = (UserPrincipal) authentication.getPrincipal();
        AppUser user = userRepository.findById(principal.getId()).orElseThrow();
        return buildResponse(user, null);
    }

    /**
     * An unknown site id fails with not found before access is checked. Access requires the ADMIN
     * role or a matching id among the user's linked sites.
     */
    @Transactional
    public AuthResponse selectSite(AppUser current, Long siteId) {
        AppUser user = userRepository.findById(current.getId()).orElseThrow();
        Site site = siteRepository.findById(siteId).orElseThrow(() -> ApiException.notFound("Site introuvable"));

        boolean admin = hasRole(user, RoleCode.ADMIN);
        boolean allowed = admin || user.getSites().stream().anyMatch(s -> s.getId().equals(siteId));
        if (!allowed) {
            throw ApiException.forbidden("Vous n'avez pas accès à ce site");
        }
        return buildResponse(user, site);
    }

    /**
     * Rebuilds the response with a fresh token. A null or unknown siteId is ignored rather than
     * rejected, giving a response with no selected site.
     */
    @Transactional
    public AuthResponse me(AppUser current, Long siteId) {
        AppUser user = userRepository.findById(current.getId()).orElseThrow();
        Site site = siteId == null ? null : siteRepository.findById(siteId).orElse(null);
        return buildResponse(user, site);
    }

    /**
     * The login is matched against both username and email, each ignoring case. Each call stores a
     * new random UUID token expiring two hours later, and earlier tokens for the user are left as
     * they are.
     */
    @Transactional
    public Map<String, String> forgotPassword(ForgotPasswordRequest request) {
        AppUser user = userRepository.findByUsernameIgnoreCaseOrEmailIgnoreCase(
                        request.login(), request.login())
                .orElseThrow(() -> ApiException.notFound("Aucun compte correspondant"));

        PasswordResetToken token = new PasswordResetToken();
        token.setUserId(user.getId());
        token.setToken(UUID.randomUUID().toString());
        token.setExpiresAt(Instant.now().plus(2L, ChronoUnit.HOURS));
        token.setUsed(false);
        resetTokenRepository.save(token);

        Map<String, String> payload = new HashMap<>();
        payload.put("message", "Un jeton de réinitialisation a été généré (mode développement).");
        // The token goes to the server log, never to the requester, who may not own the account.
        log.info("Jeton de réinitialisation pour {} : {}", user.getUsername(), token.getToken());
        return payload;
    }

    /**
     * The stored hash must match the old password through PasswordEncoder.matches before the new
     * one is encoded and saved; a mismatch raises bad request.
     */
    @Transactional
    public void changeMyPassword(AppUser currentUser, ChangeMyPasswordRequest request) {
        AppUser user = userRepository.findById(currentUser.getId())
                .orElseThrow(() -> ApiException.notFound("Utilisateur introuvable"));
        if (!passwordEncoder.matches(request.oldPassword(), user.getPassword())) {
            throw ApiException.badRequest("L'ancien mot de passe est incorrect");
        }
        user.setPassword(passwordEncoder.encode(request.newPassword()));
        userRepository.save(user);
    }

    /**
     * A token is rejected if it is already used or past its expiry. An expiry equal to now still
     * passes, because isBefore is strict. On success the password is re-encoded and the token
     * marked used, both saved in one transaction, so a second call with the same token fails the
     * used check.
     */
    @Transactional
    public void resetPassword(ResetPasswordRequest request) {
        PasswordResetToken token = resetTokenRepository.findByToken(request.token())
                .orElseThrow(() -> ApiException.badRequest("Jeton invalide"));

        if (token.isUsed() || token.getExpiresAt().isBefore(Instant.now())) {
            throw ApiException.badRequest("Jeton expiré ou déjà utilisé");
        }

        AppUser user = userRepository.findById(token.getUserId())
                .orElseThrow(() -> ApiException.notFound("Utilisateur introuvable"));
        user.setPassword(passwordEncoder.encode(request.newPassword()));
        token.setUsed(true);
        userRepository.save(user);
        resetTokenRepository.save(token);
    }

    /**
     * ADMIN users get every site from the repository as choices, others only their linked sites.
     * The siteId claim is added only when a site is chosen, so a token from login, or from me
     * without a site, has none.
     */
    private AuthResponse buildResponse(AppUser user, Site selectedSite) {
        List<Site> sites = hasRole(user, RoleCode.ADMIN)
                ? siteRepository.findAll()
                : user.getSites().stream().toList();

        Map<String, Object> claims = new HashMap<>();
        claims.put("uid", user.getId());
        claims.put("roles", user.getRoles().stream().map(r -> r.getCode().name()).toList());
        if (selectedSite != null) claims.put("siteId", selectedSite.getId());

        String token = jwtService.generateToken(user.getUsername(), claims);
        return new AuthResponse(
                token,
                toUser(user),
                selectedSite == null ? null : toSite(selectedSite),
                sites.stream().map(this::toSite).toList(),
                menuService.menusFor(user, selectedSite)
        );
    }

    /**
     * Role codes go into a Set, so the profile lists each role name once and in no fixed order.
     */
    private UserProfileDto toUser(AppUser user) {
        Set<String> roles = user.getRoles().stream().map(r -> r.getCode().name()).collect(Collectors.toSet());
        return new UserProfileDto(user.getId(), user.getUsername(), user.getEmail(),
                user.getFirstName(), user.getLastName(), user.getPhone(), roles);
    }

    private SiteSummaryDto toSite(Site site) {
        return new SiteSummaryDto(site.getId(), site.getName(), site.getCode(), site.getActivityDomain(),
                site.isActive());
    }

    /**
     * Compares enum constants by identity; a user with no roles matches nothing.
     */
    private boolean hasRole(AppUser user, RoleCode code) {
        return user.getRoles().stream().anyMatch(r -> r.getCode() == code);
    }

    /**
     * Replaces the password of the user with the given id with the encoded new one; an unknown id
     * raises not found.
     */
    @Transactional
    public void quickResetPassword(QuickResetPasswordRequest request) {
        AppUser user = userRepository.findById(request.userId())
                .orElseThrow(() -> ApiException.notFound("Utilisateur introuvable"));
        user.setPassword(passwordEncoder.encode(request.newPassword()));
        userRepository.save(user);
    }
}
