/*
 * Exercises the catalog and reference-data endpoints as admin or operator on sites 1 and 2: sites,
 * article types, articles, colours, storage locations, services, pricings and customers. Each test
 * creates, edits and deletes its own rows, checking normalisation, uniqueness, site scoping and
 * role guards. Assertions mostly use contains or the test's own rows rather than exact totals.
 */
package com.rennorex.modules;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennorex.ApiTest;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;

class CatalogApiTest extends ApiTest {

    @Test
    void sitesAreManagedByAdminsOnly() throws Exception {
        // The q search ignores case: "plateau" finds the site whose name starts with a capital P.
        long id = post(admin(), "/api/v1/sites", m("name", "Pressing Plateau", "code", "PPL")).get("id").asLong();
        assertThat(get(admin(), "/api/v1/sites?q=plateau").findValuesAsText("code")).containsExactly("PPL");
        JsonNode updated = call(admin(), "PUT", "/api/v1/sites/" + id, m("name", "Pressing Plateau 2", "code", "PPL"), 200);
        // The update body carries no activityDomain, yet the reply still shows PRESSING.
        assertThat(updated.get("activityDomain").asText()).isEqualTo("PRESSING");
        // A second site with code PPL answers 400, and an operator may not even list sites.
        call(admin(), "POST", "/api/v1/sites", m("name", "Doublon", "code", "PPL"), 400);
        call(operator(), "GET", "/api/v1/sites", null, 403);
        call(admin(), "DELETE", "/api/v1/sites/" + id, null, 200);
        assertThat(get(admin(), "/api/v1/sites?q=plateau")).isEmpty();
    }

    @Test
    void articleTypesArticlesAndColours() throws Exception {
        long type = post(admin(), "/api/v1/article-types", m("label", "TAPIS")).get("id").asLong();
        call(admin(), "PUT", "/api/v1/article-types/" + type, m("label", "TAPIS ET MOQUETTES", "active", false), 200);
        long article = post(admin(), "/api/v1/articles", m("articleTypeId", type, "label", "TAPIS PERSAN")).get("id").asLong();
        call(admin(), "PUT", "/api/v1/articles/" + article, m("articleTypeId", type, "label", "TAPIS BERBERE"), 200);
        JsonNode ofType = get(admin(), "/api/v1/articles?typeId=" + type);
        assertThat(ofType.findValuesAsText("label")).containsExactly("TAPIS BERBERE");
        assertThat(ofType.get(0).get("articleTypeLabel").asText()).isEqualTo("TAPIS ET MOQUETTES");
        assertThat(get(admin(), "/api/v1/articles").size()).isGreaterThan(60);

        // A type created with a site 2 token cannot be found from site 1, so attaching an article
        // to it answers 404.
        long otherSiteType = post(admin2(), "/api/v1/article-types", m("label", "AUTRE SITE")).get("id").asLong();
        call(admin(), "POST", "/api/v1/articles", m("articleTypeId", otherSiteType, "label", "X"), 404);

        long color = post(admin(), "/api/v1/colors", m("label", "VERT", "hexCode", "#00FF00")).get("id").asLong();
        call(admin(), "PUT", "/api/v1/colors/" + color, m("label", "VERT SAPIN"), 200);
        // Renaming replaces the label, so only VERT SAPIN is listed and the old label is gone.
        assertThat(get(admin(), "/api/v1/colors").findValuesAsText("label")).contains("VERT SAPIN").doesNotContain("VERT");
        call(admin(), "DELETE", "/api/v1/colors/" + color, null, 200);
        call(admin(), "DELETE", "/api/v1/articles/" + article, null, 200);
        call(admin(), "DELETE", "/api/v1/article-types/" + type, null, 200);
        assertThat(get(admin(), "/api/v1/article-types").findValuesAsText("label")).doesNotContain("TAPIS ET MOQUETTES");
    }

    @Test
    void storageLocationsNormaliseTheRowAndOperatorsMayNotDelete() throws Exception {
        // The row code is trimmed and upper-cased, and a blank label falls back to it: " a1 " with
        // label " " gives A1 and A1.
        JsonNode created = post(operator(), "/api/v1/storage-locations", m("rowCode", " a1 ", "label", " "));
        assertThat(created.get("rowCode").asText()).isEqualTo("A1");
        assertThat(created.get("label").asText()).isEqualTo("A1");
        long id = created.get("id").asLong();
        call(operator(), "PUT", "/api/v1/storage-locations/" + id, m("rowCode", "a1", "label", "Vitrine"), 200);
        // Operators may create and update locations, but a delete answers 403 for them and 200 for
        // an admin.
        call(operator(), "DELETE", "/api/v1/storage-locations/" + id, null, 403);
        call(admin(), "DELETE", "/api/v1/storage-locations/" + id, null, 200);
    }

    @Test
    void serviceCodesAreUniqueAcrossServices() throws Exception {
        long id = post(admin(), "/api/v1/services", m("code", "DETACHAGE", "label", "Détachage")).get("id").asLong();
        // Saving a service with its own code passes, but taking another service's code answers
        // 400. Re-saving EXPRESS with its own code succeeds, so the uniqueness check skips the row
        // being updated.
        JsonNode kept = call(admin(), "PUT", "/api/v1/services/" + id, m("code", "DETACHAGE", "label", "Détachage fin"), 200);
        assertThat(kept.get("label").asText()).isEqualTo("Détachage fin");
        call(admin(), "PUT", "/api/v1/services/" + id, m("code", "EXPRESS", "label", "X"), 400);
        call(admin(), "PUT", "/api/v1/services/" + serviceId("EXPRESS"), m("code", "EXPRESS", "label", "Express"), 200);
        call(admin(), "POST", "/api/v1/services", m("code", "DETACHAGE", "label", "Y"), 400);
        call(admin(), "DELETE", "/api/v1/services/" + id, null, 200);
    }

    @Test
    void pricingsAndLookup() throws Exception {
        long service = post(admin(), "/api/v1/services", m("code", "CUIR", "label", "Cuir")).get("id").asLong();
        long type = typeId(admin(), "SAC");
        String lookup = "/api/v1/pricings/lookup?serviceId=" + service + "&articleTypeId=" + type;
        // Before any pricing links the new service to SAC, the lookup answers 404.
        call(admin(), "GET", lookup, null, 404);

        long id = post(admin(), "/api/v1/pricings", m("serviceId", service, "articleTypeId", type, "unitPrice", 7000)).get("id").asLong();
        // The list is ordered by id descending, so the pricing just created comes first.
        assertThat(get(admin(), "/api/v1/pricings").get(0).get("id").asLong()).isEqualTo(id);
        call(admin(), "PUT", "/api/v1/pricings/" + id, m("serviceId", service, "articleTypeId", type, "unitPrice", 7500), 200);
        JsonNode found = get(admin(), lookup);
        // The lookup returns the updated price of 7500 rather than 7000, along with the service's
        // label.
        assertThat(found.get("unitPrice").decimalValue()).isEqualByComparingTo("7500");
        assertThat(found.get("serviceLabel").asText()).isEqualTo("Cuir");
        call(admin(), "DELETE", "/api/v1/pricings/" + id, null, 200);
        call(admin(), "GET", lookup, null, 404);
    }

    @Test
    void customersAreNumberedSearchedAndScopedToTheSite() throws Exception {
        JsonNode first = post(admin(), "/api/v1/customers", m("firstName", "Fanta", "lastName", "Diarrassouba", "phone", "0788990011"));
        JsonNode second = post(admin(), "/api/v1/customers", m("firstName", "Yao", "lastName", "Diarrassouba", "blacklisted", true));
        // Customer numbers are CLI-, today's date as yyyyMMdd, a dash, then a zero-padded
        // five-digit counter. The test reads the counter from the first number instead of assuming
        // where it starts.
        String prefix = "CLI-" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + "-";
        long n = Long.parseLong(first.get("customerNumber").asText().substring(prefix.length()));
        assertThat(first.get("customerNumber").asText()).startsWith(prefix);
        // The next customer gets the counter plus one, zero-padded, so 00007 is followed by 00008.
        assertThat(second.get("customerNumber").asText()).isEqualTo(prefix + String.format("%05d", n + 1));
        // createdBy is admin because the auditor reads the username that the filter took from the
        // token.
        assertThat(first.get("createdBy").asText()).isEqualTo("admin");

        // q matches last name regardless of case, phone and customer number, and blacklisted=true
        // narrows the results to the flagged customer.
        assertThat(get(admin(), "/api/v1/customers?q=diarrassouba").get("totalElements").asLong()).isEqualTo(2);
        assertThat(get(admin(), "/api/v1/customers?q=0788990011").get("content").findValuesAsText("firstName")).containsExactly("Fanta");
        assertThat(get(admin(), "/api/v1/customers?q=" + second.get("customerNumber").asText()).get("totalElements").asLong()).isEqualTo(1);
        assertThat(get(admin(), "/api/v1/customers?q=diarrassouba&blacklisted=true").get("content").findValuesAsText("firstName")).containsExactly("Yao");

        long id = first.get("id").asLong();
        call(admin(), "PUT", "/api/v1/customers/" + id, m("firstName", "Fanta", "lastName", "Kone"), 200);
        assertThat(get(admin(), "/api/v1/customers/" + id).get("lastName").asText()).isEqualTo("Kone");
        // The same id read with a site 2 token answers 404, so customers stay scoped to their
        // site.
        call(admin2(), "GET", "/api/v1/customers/" + id, null, 404);
        call(admin(), "POST", "/api/v1/customers", m("firstName", "", "lastName", "Kone"), 400);
        call(operator(), "DELETE", "/api/v1/customers/" + id, null, 403);
        call(admin(), "DELETE", "/api/v1/customers/" + id, null, 200);
        call(admin(), "GET", "/api/v1/customers/" + id, null, 404);
        JsonNode third = post(admin(), "/api/v1/customers", m("firstName", "Awa", "lastName", "Diarrassouba"));
        // The third customer continues at the counter plus two, even though the first customer was
        // deleted.
        assertThat(third.get("customerNumber").asText()).isEqualTo(prefix + String.format("%05d", n + 2));
    }
}
