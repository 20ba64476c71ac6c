/*
 * Checks the quarterly statistics summary and the customer-by-service matrix against one fixed
 * data set, built once by depositsPaymentsAndPickups on admin2's side. The PER_CLASS lifecycle
 * lets that @BeforeAll method be an instance method that keeps the service and customer ids in
 * fields for the tests. Every figure is read at the current quarter and month offset, so the
 * expected counts and amounts follow directly from the setup's quantities and prices.
 */
package com.rennorex.modules;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennorex.ApiTest;
import com.rennorex.domain.pickup.Pickup;
import com.rennorex.domain.pickup.PickupRepository;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Works on site 2, where no other test deposits anything, so the figures are exact.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class StatisticsApiTest extends ApiTest {

    private static final LocalDate TODAY = LocalDate.now();
    /**
     * The quarter is (month − 1) / 3 + 1: for May, 4 / 3 + 1 = 2.
     */
    private static final String PERIOD = "?year=" + TODAY.getYear() + "&quarter=" + ((TODAY.getMonthValue() - 1) / 3 + 1);
    /**
     * This is the month's position within its quarter, used as the index into each three-month
     * array: for May, 4 % 3 = 1, the second entry.
     */
    private static final int MONTH = (TODAY.getMonthValue() - 1) % 3;

    /**
     * The repository is used to move a pickup's date directly in storage.
     */
    @Autowired PickupRepository pickups;

    private long service;
    private long alpha;

    /** Alpha deposits 3 shirts (paid, 2 picked up, 1 dated a year back) and 1 trouser; Beta 1 shirt, part paid. */
    @BeforeAll
    void depositsPaymentsAndPickups() throws Exception {
        // HAUT at 1000 and BAS at 2000 make Alpha's invoices 3000 and 2000 and Beta's 1000.
        service = post(admin2(), "/api/v1/services", m("code", "STAT_SITE2", "label", "Lavage site 2")).get("id").asLong();
        post(admin2(), "/api/v1/pricings", m("serviceId", service, "articleTypeId", typeId(admin2(), "HAUT"), "unitPrice", 1000));
        post(admin2(), "/api/v1/pricings", m("serviceId", service, "articleTypeId", typeId(admin2(), "BAS"), "unitPrice", 2000));
        JsonNode first = deposit(null, "Alpha", "HAUT", "CHEMISE", 3);
        alpha = first.get("customerId").asLong();
        // Reusing Alpha's customerId gives Alpha two invoices under one customer.
        deposit(alpha, "Alpha", "BAS", "PANTALON", 1);
        JsonNode beta = deposit(null, "Beta", "HAUT", "CHEMISE", 1);
        // Alpha's first invoice is paid in full (3000). Beta pays 500 of 1000.
        post(admin2(), "/api/v1/payments", m("documentType", "LAVAGE", "documentId", first.get("id").asLong(), "amount", 3000));
        post(admin2(), "/api/v1/payments", m("documentType", "LAVAGE", "documentId", beta.get("id").asLong(), "amount", 500));
        post(admin2(), "/api/v1/pickups", m("invoiceId", first.get("id").asLong(),
                "lines", List.of(m("invoiceLineId", first.get("lines").get(0).get("id").asLong(), "quantity", 2))));
        // The second pickup takes the last shirt. The pickups endpoint returns an array, so the id
        // is read from its first element. The pickup's date is then pushed back a year, putting it
        // outside the current quarter.
        Pickup lastYear = pickups.findById(post(admin2(), "/api/v1/pickups", m("invoiceId", first.get("id").asLong(),
                "lines", List.of(m("invoiceLineId", first.get("lines").get(0).get("id").asLong(), "quantity", 1)))).get(0).get("id").asLong()).orElseThrow();
        lastYear.setPickupDateTime(lastYear.getPickupDateTime().minusYears(1));
        pickups.save(lastYear);
    }

    private JsonNode deposit(Long customerId, String lastName, String type, String designation, int quantity) throws Exception {
        // A null customerId creates a new customer from the names.
        return post(admin2(), "/api/v1/invoices", m("customerId", customerId, "firstName", "Stat", "lastName", lastName,
                "serviceId", service, "expectedPickupDate", TODAY.toString(), "validate", true,
                "lines", List.of(m("articleTypeId", typeId(admin2(), type), "designation", designation, "quantity", quantity))));
    }

    @Test
    void summaryOfTheQuarter() throws Exception {
        JsonNode s = get(admin2(), "/api/v1/statistics/summary" + PERIOD);
        assertThat(s.get("newCustomersPerMonth")).hasSize(3);
        // Counts are two new customers (Alpha, Beta), three invoices and 3 + 1 + 1 = 5 articles.
        // Only 2 articles were picked up in the period, because the third was backdated.
        assertThat(s.get("newCustomersPerMonth").get(MONTH).get("count").asLong()).isEqualTo(2);
        assertThat(s.get("depositOperationsPerMonth").get(MONTH).get("count").asLong()).isEqualTo(3);
        JsonNode articles = s.get("articlesDepositedAndPickedUpPerMonth").get(MONTH);
        assertThat(articles.get("depositedCount").asLong()).isEqualTo(5);
        assertThat(articles.get("pickedUpCount").asLong()).isEqualTo(2);

        JsonNode top = s.get("top10Customers");
        assertThat(top.findValuesAsText("name")).containsExactly("Stat Alpha", "Stat Beta");
        // Alpha ranks first with 2 invoices and 3000 + 2000 = 5000 invoiced. Amounts invoiced
        // count here, not what was paid.
        assertThat(top.get(0).get("invoiceCount").asLong()).isEqualTo(2);
        amount(top.get(0), "totalSpent", "5000");

        // The per-service counts are articles: 5 deposited and 2 picked up.
        assertThat(s.get("depositsByService").toString()).isEqualTo("[{\"serviceName\":\"Lavage site 2\",\"count\":5}]");
        assertThat(s.get("pickupsByService").toString()).isEqualTo("[{\"serviceName\":\"Lavage site 2\",\"count\":2}]");
        assertThat(s.get("depositsByCategory").findValuesAsText("categoryName")).containsExactlyInAnyOrder("HAUT", "BAS");
        // CHEMISE totals 3 for Alpha + 1 for Beta = 4.
        assertThat(s.get("top10Articles").get(0).toString()).isEqualTo("{\"articleName\":\"CHEMISE\",\"quantity\":4}");
        // Turnover is 3000 + 2000 + 1000 = 6000. Collected is 3000 + 500 = 3500.
        amount(s.get("revenuePerMonth").get(MONTH), "turnover", "6000");
        amount(s.get("revenuePerMonth").get(MONTH), "collected", "3500");
        amount(s.get("collectionsPerMonth").get(MONTH), "totalCollected", "3500");

        // A quarter without a year is rejected. The operator role gets 403.
        call(admin2(), "GET", "/api/v1/statistics/summary?quarter=1", null, 400);
        call(operator(), "GET", "/api/v1/statistics/summary" + PERIOD, null, 403);
    }

    @Test
    void matrixOfCustomersByService() throws Exception {
        JsonNode months = get(admin2(), "/api/v1/statistics/matrix" + PERIOD).get("months");
        assertThat(months).hasSize(3);
        JsonNode month = months.get(MONTH);
        // The services are listed alphabetically by name, including those with no activity this
        // month.
        assertThat(month.get("services").findValuesAsText("serviceName")).containsExactly("Express", "Lavage simple",
                "Lavage site 2", "Lavage tâche niveau 1", "Lavage tâche niveau 2", "Repassage");
        assertThat(month.get("rows")).hasSize(2);
        for (JsonNode row : month.get("rows")) {
            boolean isAlpha = row.get("customerId").asLong() == alpha;
            // serviceStats is keyed by service id as text. Alpha has 3 + 1 = 4 deposits and 2
            // pickups in the month, leaving 4 − 2 = 2 in stock. Beta has 1 deposit, none picked
            // up, so 1 is in stock.
            JsonNode stat = row.get("serviceStats").get(String.valueOf(service));
            assertThat(stat.get("deposits").asInt()).isEqualTo(isAlpha ? 4 : 1);
            assertThat(stat.get("pickups").asInt()).isEqualTo(isAlpha ? 2 : 0);
            assertThat(row.get("totalInStock").asInt()).isEqualTo(isAlpha ? 2 : 1);
        }
    }
}
