/*
 * Base for the HTTP tests: subclasses send requests through MockMvc, get tokens by logging in and
 * then selecting a site, and read replies as Jackson trees. call is the single path under every
 * helper; it asserts the expected status and parses the body. Tokens are cached in a static map
 * keyed by login and site, so after the first use each test reuses one token instead of logging in
 * again.
 */
package com.rennorex;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * Drives the application over HTTP through the real security chain, on an in-memory H2 seeded by
 * DataSeeder. All test classes share one context and database, so each test makes its own data.
 */
@SpringBootTest(properties = "spring.datasource.url=jdbc:h2:mem:pressing;DB_CLOSE_DELAY=-1")
@AutoConfigureMockMvc
public abstract class ApiTest {

    /**
     * The map is static so the cache outlives the per-test instances JUnit creates. Keys take the
     * form login@siteId, such as admin@1.
     */
    private static final Map<String, String> TOKENS = new HashMap<>();

    @Autowired
    protected MockMvc mvc;

    @Autowired
    protected ObjectMapper mapper;

    /**
     * Builds an insertion-ordered map from alternating key and value arguments, so m("login",
     * "admin", "password", "x") gives {login=admin, password=x}. An odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    protected static Map<String, Object> m(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) map.put((String) keyValues[i], keyValues[i + 1]);
        return map;
    }

    /** Sends the request and checks its status; returns the JSON body, or null when empty. */
    protected JsonNode call(String token, String method, String url, Object body, int status) throws Exception {
        MockHttpServletRequestBuilder req = MockMvcRequestBuilders.request(HttpMethod.valueOf(method), url);
        if (token != null) req.header("Authorization", "Bearer " + token);
        if (body != null) req.contentType(MediaType.APPLICATION_JSON).content(mapper.writeValueAsString(body));
        MockHttpServletResponse res = mvc.perform(req).andReturn().getResponse();
        // The body is read explicitly as UTF-8 so accented messages such as "Aucun site
        // sélectionné" compare correctly.
        String text = res.getContentAsString(java.nio.charset.StandardCharsets.UTF_8);
        // The description carries method, URL and body, so a status mismatch shows what the server
        // actually answered.
        assertThat(res.getStatus()).as("%s %s -> %s", method, url, text).isEqualTo(status);
        return text.isEmpty() ? null : mapper.readTree(text);
    }

    /**
     * Compares by value, not by scale, so 7500 matches 7500.00.
     */
    protected static void amount(JsonNode node, String field, String expected) {
        assertThat(node.get(field).decimalValue()).as(field).isEqualByComparingTo(expected);
    }

    protected JsonNode get(String token, String url) throws Exception {
        return call(token, "GET", url, null, 200);
    }

    protected JsonNode post(String token, String url, Object body) throws Exception {
        return call(token, "POST", url, body, 200);
    }

    protected JsonNode login(String login, String password) throws Exception {
        return post(null, "/api/v1/auth/login", m("login", login, "password", password));
    }

    /** A token carrying the site, cached per user and site. */
    protected String token(String login, String password, long siteId) throws Exception {
        // The first call for a user and site logs in for a site-less token, then exchanges it at
        // select-site for one carrying siteId. Later calls return the cached token even if that
        // user's password has since changed.
        String key = login + "@" + siteId;
        if (!TOKENS.containsKey(key)) {
            String plain = login(login, password).get("token").asText();
            TOKENS.put(key, post(plain, "/api/v1/auth/select-site/" + siteId, null).get("token").asText());
        }
        return TOKENS.get(key);
    }

    protected String admin() throws Exception {
        return token("admin", "CHANGE_ME_ADMIN", 1);
    }

    protected String admin2() throws Exception {
        return token("admin", "CHANGE_ME_ADMIN", 2);
    }

    protected String operator() throws Exception {
        return token("operateur", "CHANGE_ME", 1);
    }

    /** Id of the seeded article type with this label on the token's site. */
    protected long typeId(String token, String label) throws Exception {
        for (JsonNode t : get(token, "/api/v1/article-types")) {
            if (t.get("label").asText().equals(label)) return t.get("id").asLong();
        }
        // Fails loudly, naming the label, when the site has no such type.
        throw new IllegalStateException(label);
    }

    /** Id of the seeded service with this code. */
    protected long serviceId(String code) throws Exception {
        for (JsonNode s : get(admin(), "/api/v1/services")) {
            if (s.get("code").asText().equals(code)) return s.get("id").asLong();
        }
        throw new IllegalStateException(code);
    }
}
