/*
 * Exercises the accounting, discount and report endpoints through the ApiTest helpers. It covers
 * accounting entries and their per-journal totals, settings, discount management and the rule
 * choosing the active discount, the daily cash register and the unpaid-invoice list. Each test
 * creates its own data with distinctive last names, names or journal codes and filters on them.
 * That way, rows left by other tests on the same account do not change the asserted figures.
 */
package com.rennorex.modules;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennorex.ApiTest;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.jupiter.api.Test;

class ReportsApiTest extends ApiTest {

    /**
     * Used both to build request dates and to format the expected entry numbers and cash register
     * labels.
     */
    private static final LocalDate TODAY = LocalDate.now();

    private JsonNode deposit(String token, long service, String lastName, String type, int quantity, boolean validate) throws Exception {
        // token chooses the account. The designation combines type and last name. validate decides
        // whether the invoice leaves DRAFT.
        return post(token, "/api/v1/invoices", m("firstName", "Client", "lastName", lastName, "serviceId", service,
                "expectedPickupDate", TODAY.toString(), "validate", validate,
                "lines", List.of(m("articleTypeId", typeId(token, type), "designation", type + " " + lastName, "quantity", quantity))));
    }

    private void pay(String token, JsonNode invoice, int amount) throws Exception {
        // Always pays a deposit invoice (LAVAGE) by its id.
        post(token, "/api/v1/payments", m("documentType", "LAVAGE", "documentId", invoice.get("id").asLong(), "amount", amount));
    }

    @Test
    void accountingEntriesReportsAndSettings() throws Exception {
        // Neither date nor credit is sent. The server dates the entry today, numbers it
        // ECR-yyyyMMdd-…, starts it as DRAFT and sets credit to 0.
        JsonNode entry = post(admin(), "/api/v1/accounting/entries", m("journalCode", "JRN-T", "accountCode", "701", "label", "Ventes", "debit", 100));
        assertThat(entry.get("entryNumber").asText()).startsWith("ECR-" + TODAY.format(DateTimeFormatter.BASIC_ISO_DATE) + "-");
        assertThat(entry.get("entryDate").asText()).isEqualTo(TODAY.toString());
        assertThat(entry.get("status").asText()).isEqualTo("DRAFT");
        amount(entry, "credit", "0");
        long id = entry.get("id").asLong();
        JsonNode second = post(admin(), "/api/v1/accounting/entries", m("journalCode", "JRN-T", "accountCode", "571", "label", "Caisse", "debit", 50, "credit", 30));
        // The update changes the debit from 100 to 120 and validates the entry.
        call(admin(), "PUT", "/api/v1/accounting/entries/" + id, m("journalCode", "JRN-T", "accountCode", "701", "label", "Ventes", "debit", 120, "status", "VALIDATED"), 200);
        assertThat(get(admin(), "/api/v1/accounting/entries").findValuesAsText("status")).contains("VALIDATED");

        JsonNode report = null;
        // Only the JRN-T row is kept. Its totals cover both entries: debit 120 + 50 = 170 (the
        // updated value, not 100) and credit 0 + 30 = 30.
        for (JsonNode row : get(admin(), "/api/v1/accounting/reports")) if (row.get("journalCode").asText().equals("JRN-T")) report = row;
        amount(report, "totalDebit", "170");
        amount(report, "totalCredit", "30");

        call(admin(), "DELETE", "/api/v1/accounting/entries/" + id, null, 200);
        assertThat(get(admin(), "/api/v1/accounting/entries").findValuesAsText("id")).doesNotContain(String.valueOf(id));
        JsonNode next = post(admin(), "/api/v1/accounting/entries", m("journalCode", "JRN-U", "accountCode", "701", "label", "Ventes"));
        // After the first entry is deleted, a new entry must not reuse the second's number. A
        // count-based number would repeat it.
        assertThat(next.get("entryNumber").asText()).isNotEqualTo(second.get("entryNumber").asText());
        // A blank journal code is rejected. The operator role cannot read entries at all.
        call(admin(), "POST", "/api/v1/accounting/entries", m("journalCode", " ", "accountCode", "701", "label", "X"), 400);
        call(operator(), "GET", "/api/v1/accounting/entries", null, 403);

        long setting = post(admin(), "/api/v1/accounting/settings", m("settingKey", "TAUX_TVA", "settingValue", "18")).get("id").asLong();
        // PUT changes the value of the existing setting, and the new value appears in the list.
        call(admin(), "PUT", "/api/v1/accounting/settings/" + setting, m("settingKey", "TAUX_TVA", "settingValue", "19"), 200);
        assertThat(get(admin(), "/api/v1/accounting/settings").findValuesAsText("settingValue")).contains("19");
    }

    @Test
    void discountsAreManaged() throws Exception {
        String start = TODAY.minusDays(1).toString();
        String end = TODAY.plusDays(30).toString();
        // A discount without customerId is global and reports "GLOBAL" as its customer name.
        JsonNode global = post(admin(), "/api/v1/discounts", m("name", "Promo Tabaski", "rate", 5, "startDate", start, "endDate", end));
        assertThat(global.get("customerName").asText()).isEqualTo("GLOBAL");
        long customer = post(admin(), "/api/v1/customers", m("firstName", "Remise", "lastName", "Fidele")).get("id").asLong();
        JsonNode own = post(admin(), "/api/v1/discounts", m("customerId", customer, "name", "Fidélité", "rate", 3, "startDate", start, "endDate", end));
        assertThat(own.get("customerName").asText()).isEqualTo("Remise Fidele");
        // Without a name the discount is rejected. Another admin referencing admin's customer gets
        // 404.
        call(admin(), "POST", "/api/v1/discounts", m("rate", 3, "startDate", start, "endDate", end), 400);
        call(admin2(), "POST", "/api/v1/discounts", m("customerId", customer, "name", "X", "rate", 3, "startDate", start, "endDate", end), 404);

        // q matches discount names regardless of case.
        assertThat(get(admin(), "/api/v1/discounts?q=tabaski").get("content").findValuesAsText("name")).containsExactly("Promo Tabaski");
        long id = global.get("id").asLong();
        call(admin(), "PUT", "/api/v1/discounts/" + id, m("name", "Promo Tabaski 2", "rate", 6, "startDate", start, "endDate", end), 200);
        assertThat(get(admin(), "/api/v1/discounts?q=tabaski").get("content").get(0).get("name").asText()).isEqualTo("Promo Tabaski 2");
        call(operator(), "DELETE", "/api/v1/discounts/" + id, null, 403);
        call(admin(), "DELETE", "/api/v1/discounts/" + id, null, 200);
        assertThat(get(admin(), "/api/v1/discounts?q=tabaski").get("totalElements").asLong()).isZero();
    }

    @Test
    void activeDiscountPrefersTheCustomersOwnThenTheHighestRate() throws Exception {
        String start = TODAY.minusDays(10).toString();
        String end = TODAY.plusDays(10).toString();
        // The global discount (40) is higher than any of the customer's own. The own ones are 2
        // and 7 in force, plus two 9s that ended yesterday or start tomorrow.
        post(admin(), "/api/v1/discounts", m("name", "Globale forte", "rate", 40, "startDate", start, "endDate", end));
        long customer = post(admin(), "/api/v1/customers", m("firstName", "Client", "lastName", "Remise")).get("id").asLong();
        post(admin(), "/api/v1/discounts", m("customerId", customer, "name", "Petite", "rate", 2, "startDate", start, "endDate", end));
        post(admin(), "/api/v1/discounts", m("customerId", customer, "name", "Grande", "rate", 7, "startDate", start, "endDate", end));
        post(admin(), "/api/v1/discounts", m("customerId", customer, "name", "Expirée", "rate", 9,
                "startDate", TODAY.minusDays(10).toString(), "endDate", TODAY.minusDays(1).toString()));
        post(admin(), "/api/v1/discounts", m("customerId", customer, "name", "Future", "rate", 9,
                "startDate", TODAY.plusDays(1).toString(), "endDate", end));

        // The customer's own discount wins over the richer global one. Among its own, the highest
        // rate in force is 7 ("Grande"), because both 9s are outside their dates today.
        assertThat(get(admin(), "/api/v1/discounts/active?customerId=" + customer).get("name").asText()).isEqualTo("Grande");
        long other = post(admin(), "/api/v1/customers", m("firstName", "Sans", "lastName", "Remise")).get("id").asLong();
        // A customer with no discount of their own falls back to the global one.
        assertThat(get(admin(), "/api/v1/discounts/active?customerId=" + other).get("customerName").asText()).isEqualTo("GLOBAL");
        // Another admin without customerId gets an empty body, read as null, because none of these
        // discounts are on its side.
        assertThat(get(admin2(), "/api/v1/discounts/active")).isNull();
    }

    @Test
    void cashRegisterGroupsTheDaysPaymentsWithARunningBalance() throws Exception {
        // 2 validated shirts make a 3000 invoice, paid 1000 then 500.
        JsonNode inv = deposit(admin(), serviceId("LAVAGE_SIMPLE"), "Caissier", "HAUT", 2, true);
        pay(admin(), inv, 1000);
        pay(admin(), inv, 500);

        JsonNode days = get(admin(), "/api/v1/reports/cash-register?q=caissier");
        assertThat(days).hasSize(1);
        JsonNode day = days.get(0);
        // The day label is "POINT DU" followed by the date as dd/MM/yyyy.
        assertThat(day.get("dateLabel").asText()).isEqualTo("POINT DU " + TODAY.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        amount(day, "totalIncome", "1500");
        amount(day, "dayBalance", "1500");
        // Each item carries the running balance: 1000, then 1000 + 500 = 1500. compareTo ignores
        // scale, so 1500 and 1500.00 are treated as equal.
        assertThat(day.get("items").findValuesAsText("balance")).extracting(java.math.BigDecimal::new)
                .usingElementComparator(java.math.BigDecimal::compareTo).containsExactly(new java.math.BigDecimal(1000), new java.math.BigDecimal(1500));
        assertThat(day.get("items").get(0).get("invoiceNumberWithArticles").asText()).isEqualTo(inv.get("invoiceNumber").asText() + " - 2 article(s)");

        // q also accepts the invoice number (both payments) or a receipt number (only that
        // payment). A range in the future finds nothing.
        assertThat(get(admin(), "/api/v1/reports/cash-register?q=" + inv.get("invoiceNumber").asText()).get(0).get("items")).hasSize(2);
        String receipt = day.get("items").get(1).get("receiptNumber").asText();
        assertThat(get(admin(), "/api/v1/reports/cash-register?q=" + receipt).get(0).get("items")).hasSize(1);
        assertThat(get(admin(), "/api/v1/reports/cash-register?q=caissier&from=" + TODAY.plusDays(1) + "&to=" + TODAY.plusDays(2))).isEmpty();
    }

    @Test
    void unpaidListsUnpaidAndPartlyPaidInvoicesOnly() throws Exception {
        long service = serviceId("LAVAGE_SIMPLE");
        // Each invoice is 1500 per shirt. unpaid is 1500 with nothing paid. part is 3000 with 1000
        // paid, so 2000 is due. paid is 1500 paid in full, so it must be absent from the list.
        JsonNode unpaid = deposit(admin(), service, "Impaye", "HAUT", 1, true);
        JsonNode part = deposit(admin(), service, "Impaye", "HAUT", 2, true);
        JsonNode paid = deposit(admin(), service, "Impaye", "HAUT", 1, true);
        pay(admin(), part, 1000);
        pay(admin(), paid, 1500);

        JsonNode list = get(admin(), "/api/v1/reports/unpaid?q=impaye");
        assertThat(list.get("content").findValuesAsText("invoiceNumber"))
                .containsExactlyInAnyOrder(unpaid.get("invoiceNumber").asText(), part.get("invoiceNumber").asText());
        JsonNode byNumber = get(admin(), "/api/v1/reports/unpaid?q=" + part.get("invoiceNumber").asText()).get("content");
        assertThat(byNumber).hasSize(1);
        amount(byNumber.get(0), "amountDue", "2000");
    }
}
