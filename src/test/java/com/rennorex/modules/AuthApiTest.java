/*
 * Covers the auth module end to end: the seeder's reference data and its idempotence, login
 * replies and refusals, role-based menus, site selection, both password-reset flows, and the 401,
 * 400 and 403 guards on token, site and role. Most checks go over HTTP through ApiTest helpers. A
 * few call repositories, the seeder, MenuService or the user details service directly to observe
 * state the API does not return.
 */
package com.rennorex.modules;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennorex.ApiTest;
import com.rennorex.common.exception.ApiException;
import com.rennorex.config.DataSeeder;
import com.rennorex.domain.catalog.ArticleType;
import com.rennorex.domain.catalog.ArticleTypeRepository;
import com.rennorex.domain.catalog.PricingRepository;
import com.rennorex.domain.menu.MenuItemRepository;
import com.rennorex.domain.site.SiteRepository;
import com.rennorex.domain.user.AppUser;
import com.rennorex.domain.user.AppUserRepository;
import com.rennorex.domain.user.PasswordResetToken;
import com.rennorex.domain.user.PasswordResetTokenRepository;
import com.rennorex.domain.user.RoleRepository;
import com.rennorex.modules.auth.MenuService;
import com.rennorex.security.AppUserDetailsService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

class AuthApiTest extends ApiTest {

    @Autowired DataSeeder seeder;
    @Autowired RoleRepository roles;
    @Autowired SiteRepository sites;
    @Autowired AppUserRepository users;
    @Autowired MenuItemRepository menus;
    @Autowired ArticleTypeRepository types;
    @Autowired PricingRepository pricings;
    @Autowired MenuService menuService;
    @Autowired PasswordResetTokenRepository resetTokens;
    @Autowired AppUserDetailsService userDetails;

    @Test
    void seederCreatesReferenceDataOnceAndAddsNothingOnRestart() throws Exception {
        // Exact counts of 4 roles and 3 users pin the seeded set, so any test that adds roles or
        // users breaks this check.
        assertThat(roles.count()).isEqualTo(4);
        assertThat(users.count()).isEqualTo(3);
        // Both seeded sites must have their own article types and at least 11 pricings each.
        for (long site : new long[] {1, 2}) {
            assertThat(types.findBySiteIdOrderByLabelAsc(site)).extracting(ArticleType::getLabel).contains("ACCESSOIRES", "SOUS VETEMENTS");
            assertThat(pricings.findBySiteIdOrderByIdDesc(site)).hasSizeGreaterThanOrEqualTo(11);
        }
        assertThat(menus.findByPath("/parametres/mon-profil")).isPresent();
        JsonNode services2 = get(admin2(), "/api/v1/services");
        assertThat(services2.findValuesAsText("code")).contains("LAVAGE_SIMPLE", "EXPRESS", "REPASSAGE");
        // Every pricing on site 2 must reference a service id listed for that site.
        assertThat(get(admin2(), "/api/v1/pricings").findValuesAsText("serviceId")).isSubsetOf(services2.findValuesAsText("id"));
        long[] before = {sites.count(), menus.count(), types.count(), pricings.count()};

        // Running the seeder again must change no count, and users are checked again against the
        // fixed 3.
        seeder.run();

        assertThat(new long[] {sites.count(), menus.count(), types.count(), pricings.count()}).isEqualTo(before);
        assertThat(users.count()).isEqualTo(3);
    }

    @Test
    void loginAnswersTokenProfileSitesAndMenusOrRefusesBadCredentials() throws Exception {
        JsonNode res = login("admin", "CHANGE_ME_ADMIN");
        assertThat(res.get("token").asText()).isNotBlank();
        assertThat(res.get("user").get("roles").toString()).contains("ADMIN");
        assertThat(res.get("sites").size()).isGreaterThanOrEqualTo(2);
        // A fresh login carries no site, so selectedSite is JSON null until select-site is called.
        assertThat(res.get("selectedSite").isNull()).isTrue();

        call(null, "POST", "/api/v1/auth/login", m("login", "admin", "password", "faux"), 401);
        // A wrong password and an unknown login both answer 401, and the user details service
        // itself throws UsernameNotFoundException for the unknown name.
        call(null, "POST", "/api/v1/auth/login", m("login", "inconnu", "password", "faux"), 401);
        assertThatThrownBy(() -> userDetails.loadUserByUsername("inconnu")).isInstanceOf(UsernameNotFoundException.class);
    }

    @Test
    void menusFollowTheRoles() throws Exception {
        assertThat(labels(login("admin", "CHANGE_ME_ADMIN").get("menus"))).contains("Comptabilité", "Paramètres");
        List<String> operatorMenus = labels(login("operateur", "CHANGE_ME").get("menus"));
        assertThat(operatorMenus).contains("Opérations").doesNotContain("Comptabilité", "Paramètres");
    }

    @Test
    void selectSiteIsLimitedToTheUsersSitesExceptForAdmins() throws Exception {
        String operatorToken = login("operateur", "CHANGE_ME").get("token").asText();
        JsonNode selected = post(operatorToken, "/api/v1/auth/select-site/1", null);
        assertThat(selected.get("selectedSite").get("id").asLong()).isEqualTo(1);
        // The operator may select site 1 but gets 403 for site 2, which is not among its sites,
        // and 404 for a site that does not exist.
        call(operatorToken, "POST", "/api/v1/auth/select-site/2", null, 403);
        call(operatorToken, "POST", "/api/v1/auth/select-site/999", null, 404);

        // For a token issued through select-site/2, /me must report site 2 and the admin username.
        JsonNode me = get(admin2(), "/api/v1/auth/me");
        assertThat(me.get("selectedSite").get("id").asLong()).isEqualTo(2);
        assertThat(me.get("user").get("username").asText()).isEqualTo("admin");
    }

    @Test
    void forgotThenResetPasswordSpendsTheToken() throws Exception {
        // The reply must not expose the reset token, so the test reads the newest one from the
        // repository instead.
        JsonNode res = post(null, "/api/v1/auth/forgot-password", m("login", "proprio@pressing.example"));
        assertThat(res.has("resetToken")).isFalse();
        String reset = resetTokens.findAll().stream().max(Comparator.comparing(PasswordResetToken::getId)).orElseThrow().getToken();
        post(null, "/api/v1/auth/reset-password", m("token", reset, "newPassword", "Oubli-1"));
        login("PROPRIO", "Oubli-1");
        // A reset token works only once: reusing it answers 400, and an unknown login answers 404.
        call(null, "POST", "/api/v1/auth/reset-password", m("token", reset, "newPassword", "Autre"), 400);
        call(null, "POST", "/api/v1/auth/forgot-password", m("login", "personne"), 404);
    }

    @Test
    void changeAndQuickResetPassword() throws Exception {
        // An admin sets the password directly by user id, and the owner then logs in with it
        // before changing it.
        post(admin(), "/api/v1/auth/quick-reset-password", m("userId", users.findByUsernameIgnoreCase("PROPRIO").orElseThrow().getId(), "newPassword", "Rapide-1"));
        String owner = login("PROPRIO", "Rapide-1").get("token").asText();

        // A wrong old password answers 400, not 401.
        call(owner, "POST", "/api/v1/auth/change-password", m("oldPassword", "faux", "newPassword", "x"), 400);
        post(owner, "/api/v1/auth/change-password", m("oldPassword", "Rapide-1", "newPassword", "Change-2"));
        login("PROPRIO", "Change-2");

        // Quick reset is refused to an operator with 403.
        call(operator(), "POST", "/api/v1/auth/quick-reset-password", m("userId", 1, "newPassword", "x"), 403);
    }

    @Test
    void tokenSiteAndRoleGuards() throws Exception {
        call(null, "GET", "/api/v1/article-types", null, 401);
        // No token and a malformed token both answer 401, because the filter leaves the request
        // anonymous.
        call("pas-un-jeton", "GET", "/api/v1/article-types", null, 401);
        String noSite = login("admin", "CHANGE_ME_ADMIN").get("token").asText();
        // A valid token without a site passes authentication but gets 400 with the message from
        // requireSiteId.
        assertThat(call(noSite, "GET", "/api/v1/article-types", null, 400).get("message").asText())
                .isEqualTo("Aucun site sélectionné");
        // Deleting an article type needs a role the operator lacks, so the request answers 403.
        call(operator(), "DELETE", "/api/v1/article-types/" + typeId(operator(), "HAUT"), null, 403);
    }

    @Test
    void assertPathAllowedFollowsTheMenusOfTheRole() {
        AppUser operatorUser = users.findByUsernameIgnoreCase("operateur").orElseThrow();
        // Checks the menu rule directly: the operator may reach an operations path but is refused
        // an accounting path with the given message.
        assertThatCode(() -> menuService.assertPathAllowed(operatorUser, null, "/operations/depot")).doesNotThrowAnyException();
        assertThatThrownBy(() -> menuService.assertPathAllowed(operatorUser, null, "/comptabilite/saisie"))
                .isInstanceOf(ApiException.class).hasMessage("Accès refusé à la ressource demandée");
    }

    /**
     * Collects each menu node's label in order, reading only the top-level nodes and not any
     * nested children.
     */
    private static List<String> labels(JsonNode menus) {
        List<String> labels = new ArrayList<>();
        menus.forEach(n -> labels.add(n.get("label").asText()));
        return labels;
    }
}
