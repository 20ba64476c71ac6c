/*
 * Drives the laundry operations API end to end through the HTTP helpers inherited from ApiTest. It
 * covers deposits (invoices) being priced, searched, edited, validated and deleted, then paid,
 * picked up and put into storage, plus ironing invoices and wallet entries. The private helpers
 * build request bodies so that each test reads as a sequence of calls. call() takes the expected
 * HTTP status explicitly. Most money figures follow from a 1500 unit price, so each test's
 * arithmetic comes from the quantities it passes to deposit().
 */
package com.rennorex.modules;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennorex.ApiTest;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class OperationsApiTest extends ApiTest {

    /**
     * An ISO yyyy-MM-dd string fixed when the class loads. It serves both as the expected pickup
     * date and as the bound for the date filters in the search test.
     */
    private static final String TODAY = LocalDate.now().toString();

    /** A validated deposit at LAVAGE_SIMPLE for a new customer: shirts (HAUT) and trousers (BAS) at 1500. */
    private JsonNode deposit(String lastName, int shirts, int trousers) throws Exception {
        // The validate flag is sent here. The bare post in the pricing test leaves its invoice in
        // DRAFT. With every line at 1500, deposit("x", 2, 1) totals 4500.
        return post(admin(), "/api/v1/invoices", m("firstName", "Client", "lastName", lastName,
                "serviceId", serviceId("LAVAGE_SIMPLE"), "expectedPickupDate", TODAY, "validate", true,
                "lines", List.of(line("HAUT", "CHEMISE", shirts), line("BAS", "PANTALON", trousers))));
    }

    private Map<String, Object> line(String type, String designation, int quantity) throws Exception {
        // The article type code is resolved to its id for the admin account on every call. The
        // unit price is not sent, so the server must look it up.
        return m("articleTypeId", typeId(admin(), type), "designation", designation, "quantity", quantity);
    }

    private JsonNode pay(String type, long documentId, int amount, int status) throws Exception {
        // documentType names the kind of document the id refers to: LAVAGE for deposit invoices
        // and REPASSAGE for ironing invoices, as used below. The body is returned so that callers
        // can read the payment id.
        return call(admin(), "POST", "/api/v1/payments", m("documentType", type, "documentId", documentId, "amount", amount), status);
    }

    private JsonNode pickup(JsonNode invoice, int status, Object... lineQuantities) throws Exception {
        List<Object> lines = new java.util.ArrayList<>();
        for (int i = 0; i < lineQuantities.length; i += 2) {
            // Line ids come from the invoice JSON as it was returned at creation, so the order of
            // lines there decides which index maps to which article.
            lines.add(m("invoiceLineId", invoice.get("lines").get((int) lineQuantities[i]).get("id").asLong(), "quantity", lineQuantities[i + 1]));
        }
        return call(admin(), "POST", "/api/v1/pickups", m("invoiceId", invoice.get("id").asLong(), "lines", lines), status);
    }

    @Test
    void depositIsPricedFromThePricingTable() throws Exception {
        // No validate flag is sent, so the invoice stays DRAFT. The discount and the tax are
        // applied on top of the priced lines.
        JsonNode inv = post(admin(), "/api/v1/invoices", m("firstName", "Moussa", "lastName", "Traore",
                "serviceId", serviceId("LAVAGE_SIMPLE"), "expectedPickupDate", TODAY, "discountPercent", 10, "taxRate", 18,
                "lines", List.of(line("HAUT", "CHEMISE", 2), line("BAS", "PANTALON", 1))));
        // 2 shirts + 1 trouser at 1500 each gives 4500. A 10% discount takes off 450, leaving
        // 4050. 18% tax on 4050 is 729, for a total of 4779. Nothing has been paid, so the whole
        // 4779 is due.
        amount(inv, "amountHt", "4500");
        amount(inv, "discountAmount", "450");
        amount(inv, "amountAfterDiscount", "4050");
        amount(inv, "taxAmount", "729");
        amount(inv, "amountTtc", "4779");
        amount(inv, "amountDue", "4779");
        assertThat(inv.get("articleCount").asInt()).isEqualTo(3);
        assertThat(inv.get("status").asText()).isEqualTo("DRAFT");
        assertThat(inv.get("paymentStatus").asText()).isEqualTo("UNPAID");
        // The unit price comes from the pricing table, because the line in the request carried
        // none.
        amount(inv.get("lines").get(0), "unitPrice", "1500");

        // The customer was created implicitly from the first and last names in the invoice body.
        long customerId = inv.get("customerId").asLong();
        assertThat(get(admin(), "/api/v1/customers/" + customerId).get("lastName").asText()).isEqualTo("Traore");

        // A fresh service with a single price (ROBE at 4000) checks that the price follows the
        // service rather than being fixed at 1500.
        long service = post(admin(), "/api/v1/services", m("code", "NETTOYAGE_SEC", "label", "Nettoyage à sec")).get("id").asLong();
        post(admin(), "/api/v1/pricings", m("serviceId", service, "articleTypeId", typeId(admin(), "ROBE"), "unitPrice", 4000));
        // Only articleCount is sent, with no lines. The server builds one line named after the
        // service label with quantity 2, so the total is 2 × 4000 = 8000. The given customerId is
        // kept even though the names x/y differ.
        JsonNode simple = post(admin(), "/api/v1/invoices", m("customerId", customerId, "firstName", "x", "lastName", "y",
                "serviceId", service, "expectedPickupDate", TODAY, "articleCount", 2));
        assertThat(simple.get("customerId").asLong()).isEqualTo(customerId);
        assertThat(simple.get("lines")).hasSize(1);
        assertThat(simple.get("lines").get(0).get("designation").asText()).isEqualTo("Nettoyage à sec");
        assertThat(simple.get("lines").get(0).get("quantity").asInt()).isEqualTo(2);
        amount(simple, "amountTtc", "8000");
    }

    @Test
    void depositIsRefusedForABlacklistedCustomerOrWithoutPickupDate() throws Exception {
        long blacklisted = post(admin(), "/api/v1/customers", m("firstName", "Liste", "lastName", "Noire", "blacklisted", true)).get("id").asLong();
        // Refusal carries a readable message in the error body, checked verbatim.
        JsonNode err = call(admin(), "POST", "/api/v1/invoices", m("customerId", blacklisted, "firstName", "Liste", "lastName", "Noire",
                "serviceId", serviceId("EXPRESS"), "expectedPickupDate", TODAY), 400);
        assertThat(err.get("message").asText()).isEqualTo("Ce client est sur liste noire");
        // This body has an ordinary new customer but no expectedPickupDate, and it is still
        // rejected with 400.
        call(admin(), "POST", "/api/v1/invoices", m("firstName", "A", "lastName", "B", "serviceId", serviceId("EXPRESS")), 400);
    }

    @Test
    void invoicesAreFoundByNumberNameStatusAndDate() throws Exception {
        JsonNode inv = post(admin(), "/api/v1/invoices", m("firstName", "Awa", "lastName", "Zerbo",
                "serviceId", serviceId("EXPRESS"), "expectedPickupDate", TODAY, "lines", List.of(line("HAUT", "POLO", 1))));
        String number = inv.get("invoiceNumber").asText();
        long id = inv.get("id").asLong();

        // q matches the invoice number and returns exactly that invoice.
        assertThat(get(admin(), "/api/v1/invoices?q=" + number).get("content").findValuesAsText("invoiceNumber")).containsExactly(number);
        // q also matches the last name regardless of case. The invoice was never validated, so the
        // DRAFT filter finds it and the VALIDATED filter does not.
        assertThat(get(admin(), "/api/v1/invoices?q=zerbo&status=DRAFT").get("totalElements").asLong()).isEqualTo(1);
        assertThat(get(admin(), "/api/v1/invoices?q=zerbo&status=VALIDATED").get("totalElements").asLong()).isZero();
        // from/to include today's invoices. A from of tomorrow excludes them.
        assertThat(get(admin(), "/api/v1/invoices?q=zerbo&from=" + TODAY + "&to=" + TODAY).get("totalElements").asLong()).isEqualTo(1);
        assertThat(get(admin(), "/api/v1/invoices?q=zerbo&from=" + LocalDate.now().plusDays(1)).get("totalElements").asLong()).isZero();
        assertThat(get(admin(), "/api/v1/invoices/" + id).get("invoiceNumber").asText()).isEqualTo(number);
        assertThat(get(admin(), "/api/v1/invoices/number/" + number).get("id").asLong()).isEqualTo(id);
        // A different admin account gets 404 for this id rather than the invoice.
        call(admin2(), "GET", "/api/v1/invoices/" + id, null, 404);
    }

    @Test
    void invoiceIsUpdatedValidatedAndOnlyDraftsAreDeleted() throws Exception {
        JsonNode inv = post(admin(), "/api/v1/invoices", m("firstName", "Ibrahim", "lastName", "Sylla",
                "serviceId", serviceId("LAVAGE_SIMPLE"), "expectedPickupDate", TODAY, "lines", List.of(line("HAUT", "CHEMISE", 1))));
        long id = inv.get("id").asLong();
        // PUT replaces the lines: 1 shirt becomes 3, and with no discount or tax sent the total is
        // 3 × 1500 = 4500.
        JsonNode updated = call(admin(), "PUT", "/api/v1/invoices/" + id, m("customerId", inv.get("customerId").asLong(),
                "firstName", "Ibrahim", "lastName", "Sylla", "serviceId", serviceId("LAVAGE_SIMPLE"), "expectedPickupDate", TODAY,
                "lines", List.of(line("HAUT", "CHEMISE", 3))), 200);
        amount(updated, "amountTtc", "4500");
        assertThat(updated.get("articleCount").asInt()).isEqualTo(3);

        assertThat(post(admin(), "/api/v1/invoices/" + id + "/validate", null).get("status").asText()).isEqualTo("VALIDATED");
        // Once validated, the invoice can no longer be deleted.
        call(admin(), "DELETE", "/api/v1/invoices/" + id, null, 400);

        // This draft has no lines, which is accepted as long as a pickup date is present.
        long draft = post(admin(), "/api/v1/invoices", m("firstName", "Brouillon", "lastName", "Sylla",
                "serviceId", serviceId("EXPRESS"), "expectedPickupDate", TODAY)).get("id").asLong();
        // kept is numbered after the draft, so it holds the highest number when the draft is
        // deleted.
        String kept = deposit("Suivant", 1, 0).get("invoiceNumber").asText();
        // Deleting requires the admin role: the operator gets 403.
        call(operator(), "DELETE", "/api/v1/invoices/" + draft, null, 403);
        call(admin(), "DELETE", "/api/v1/invoices/" + draft, null, 200);
        call(admin(), "GET", "/api/v1/invoices/" + draft, null, 404);
        // After the draft is gone, a new invoice must not receive kept's number. A number derived
        // from the count of invoices would repeat it.
        assertThat(deposit("Suivant", 1, 0).get("invoiceNumber").asText()).isNotEqualTo(kept);
    }

    @Test
    void paymentsSettleTheInvoiceAndAreCorrected() throws Exception {
        // 2 shirts at 1500 gives an invoice total of 3000.
        JsonNode inv = deposit("Payeur", 2, 0);
        long id = inv.get("id").asLong();
        String number = inv.get("invoiceNumber").asText();

        // A partial payment of 1000 moves the payment status to DEPOSIT.
        long first = pay("LAVAGE", id, 1000, 200).get("id").asLong();
        assertThat(get(admin(), "/api/v1/invoices/" + id).get("paymentStatus").asText()).isEqualTo("DEPOSIT");
        // After 1000 paid, 2000 remains. Paying 2001 is rejected, while exactly 2000 settles the
        // invoice to PAID with 0 due.
        pay("LAVAGE", id, 2001, 400);
        pay("LAVAGE", id, 2000, 200);
        JsonNode paid = get(admin(), "/api/v1/invoices/" + id);
        assertThat(paid.get("paymentStatus").asText()).isEqualTo("PAID");
        amount(paid, "amountDue", "0");

        assertThat(get(admin(), "/api/v1/payments?q=" + number).get("totalElements").asLong()).isEqualTo(2);
        // The search endpoint groups by document: one LAVAGE invoice carrying both of its
        // payments.
        JsonNode found = get(admin(), "/api/v1/payments/search?q=" + number);
        assertThat(found.get(0).get("documentType").asText()).isEqualTo("LAVAGE");
        assertThat(found.get(0).get("existingPayments")).hasSize(2);
        // The receipt shows this payment's own amount next to the full document total.
        JsonNode receipt = get(admin(), "/api/v1/payments/" + first + "/receipt");
        amount(receipt, "amountPaidThisTime", "1000");
        amount(receipt, "totalDocumentAmount", "3000");
        assertThat(receipt.get("documentNumber").asText()).isEqualTo(number);

        // The other payment already covers 2000 of 3000, so the first can be edited up to 1000:
        // 1001 is refused and 500 is accepted. That brings the amount paid to 2000 + 500 = 2500.
        call(admin(), "PUT", "/api/v1/payments/" + first, m("amount", 1001), 400);
        call(admin(), "PUT", "/api/v1/payments/" + first, m("amount", 500), 200);
        amount(get(admin(), "/api/v1/invoices/" + id), "amountPaid", "2500");
        // Deleting a payment is admin-only. Afterwards only the 2000 remains, 1000 is due again,
        // and the status falls back to DEPOSIT.
        call(operator(), "DELETE", "/api/v1/payments/" + first, null, 403);
        call(admin(), "DELETE", "/api/v1/payments/" + first, null, 200);
        JsonNode after = get(admin(), "/api/v1/invoices/" + id);
        amount(after, "amountPaid", "2000");
        amount(after, "amountDue", "1000");
        assertThat(after.get("paymentStatus").asText()).isEqualTo("DEPOSIT");
        // The reopened 1000 can be paid again.
        pay("LAVAGE", id, 1000, 200);
    }

    @Test
    void pickupsAreBoundByWhatWasPaid() throws Exception {
        // 2 shirts + 1 trouser comes to 4500. The 1500 paid covers exactly one article's worth.
        JsonNode inv = deposit("Retrait", 2, 1);
        String number = inv.get("invoiceNumber").asText();
        pay("LAVAGE", inv.get("id").asLong(), 1500, 200);

        JsonNode view = get(admin(), "/api/v1/pickups/invoice/" + number);
        // Remaining quantities are listed per line in invoice order.
        assertThat(view.get("lines").findValuesAsText("remainingQuantity")).containsExactly("2", "1");

        // Two shirts are worth 3000, which is more than the 1500 paid, so the pickup is refused.
        // One shirt (1500) is allowed.
        pickup(inv, 400, 0, 2);
        pickup(inv, 200, 0, 1);
        assertThat(get(admin(), "/api/v1/invoices/" + inv.get("id")).get("status").asText()).isEqualTo("PARTIALLY_PICKED_UP");
        // After a partial pickup, editing the invoice is refused.
        call(admin(), "PUT", "/api/v1/invoices/" + inv.get("id"), m("firstName", "a", "lastName", "b",
                "serviceId", serviceId("LAVAGE_SIMPLE"), "expectedPickupDate", TODAY, "lines", List.of(line("HAUT", "CHEMISE", 3))), 400);
        // 1500 + 3000 pays the full 4500, allowing the last shirt and the trouser to leave
        // together.
        pay("LAVAGE", inv.get("id").asLong(), 3000, 200);
        pickup(inv, 200, 0, 1, 1, 1);
        assertThat(get(admin(), "/api/v1/pickups/invoice/" + number).get("status").asText()).isEqualTo("PICKED_UP");
        // A fully picked-up invoice can be neither validated again nor edited.
        call(admin(), "POST", "/api/v1/invoices/" + inv.get("id") + "/validate", null, 400);
        call(admin(), "PUT", "/api/v1/invoices/" + inv.get("id"), m("firstName", "a", "lastName", "b",
                "serviceId", serviceId("LAVAGE_SIMPLE"), "expectedPickupDate", TODAY), 400);

        // Both pickup operations appear in the history, found by invoice number.
        JsonNode history = get(admin(), "/api/v1/pickups?q=" + number);
        assertThat(history.get("totalElements").asLong()).isEqualTo(2);
        assertThat(history.get("content").get(0).get("invoiceNumber").asText()).isEqualTo(number);
    }

    @Test
    void ironingInvoicesArePricedPaidAndProtected() throws Exception {
        long haut = typeId(admin(), "HAUT");
        // The first catalogue article of type HAUT is used for every ironing line below.
        long article = get(admin(), "/api/v1/articles?typeId=" + haut).get(0).get("id").asLong();
        // No unit price is sent. Three articles come to 2400, so the server prices this article at
        // 800 each.
        JsonNode created = post(admin(), "/api/v1/ironing-invoices", m("firstName", "Ali", "lastName", "Bamba", "phone", "0505",
                "lines", List.of(m("articleTypeId", haut, "articleId", article, "quantity", 3))));
        long id = created.get("id").asLong();
        amount(created, "amountTtc", "2400");
        assertThat(created.get("articleCount").asInt()).isEqualTo(3);

        JsonNode updated = call(admin(), "PUT", "/api/v1/ironing-invoices/" + id, m("notes", "urgent",
                "lines", List.of(m("articleTypeId", haut, "articleId", article, "quantity", 2, "unitPrice", 1000))), 200);
        amount(updated, "amountTtc", "2000");
        assertThat(get(admin(), "/api/v1/ironing-invoices/" + id).get("notes").asText()).isEqualTo("urgent");
        assertThat(get(admin(), "/api/v1/ironing-invoices?q=bamba").get("content").findValuesAsText("id")).contains(String.valueOf(id));
        // An ironing invoice with no lines is rejected.
        call(admin(), "POST", "/api/v1/ironing-invoices", m("lines", List.of()), 400);

        // 500 of 2000 puts the ironing invoice in DEPOSIT. Once it has a payment it cannot be
        // deleted.
        JsonNode payment = pay("REPASSAGE", id, 500, 200);
        assertThat(payment.get("documentType").asText()).isEqualTo("REPASSAGE");
        assertThat(get(admin(), "/api/v1/ironing-invoices/" + id).get("paymentStatus").asText()).isEqualTo("DEPOSIT");
        call(admin(), "DELETE", "/api/v1/ironing-invoices/" + id, null, 400);

        // The walk-in body has no customer fields at all, and it is reused for several creations.
        Map<String, Object> walkIn = m("lines", List.of(m("articleTypeId", haut, "articleId", article, "quantity", 1)));
        long unpaid = post(admin(), "/api/v1/ironing-invoices", walkIn).get("id").asLong();
        long later = post(admin(), "/api/v1/ironing-invoices", walkIn).get("id").asLong();
        // An unpaid ironing invoice can be deleted, after which it is gone.
        call(admin(), "DELETE", "/api/v1/ironing-invoices/" + unpaid, null, 200);
        call(admin(), "GET", "/api/v1/ironing-invoices/" + unpaid, null, 404);
        // Creating another one after the deletion, while later still exists, must still succeed.
        post(admin(), "/api/v1/ironing-invoices", walkIn);

        // later is paid in full (800). A walk-in receipt has an empty customer name.
        JsonNode receipt = get(admin(), "/api/v1/payments/" + pay("REPASSAGE", later, 800, 200).get("id").asLong() + "/receipt");
        assertThat(receipt.get("customerName").asText()).isEmpty();
        // The cash register search accepts a receipt number and returns just that payment.
        assertThat(get(admin(), "/api/v1/reports/cash-register?q=" + receipt.get("receiptNumber").asText()).get(0).get("items")).hasSize(1);
    }

    @Test
    void walletEntriesKeepTheNetAmount() throws Exception {
        long customer = post(admin(), "/api/v1/customers", m("firstName", "Porte", "lastName", "Monnaie")).get("id").asLong();
        // remainingToReturn is amountGiven minus changeReturned: 5000 − 1500 = 3500, and after the
        // update 5000 − 1000 = 4000.
        JsonNode entry = post(admin(), "/api/v1/wallet-entries", m("customerId", customer, "amountGiven", 5000, "changeReturned", 1500));
        amount(entry, "remainingToReturn", "3500");
        long id = entry.get("id").asLong();
        amount(call(admin(), "PUT", "/api/v1/wallet-entries/" + id, m("customerId", customer, "amountGiven", 5000, "changeReturned", 1000), 200),
                "remainingToReturn", "4000");
        assertThat(get(admin(), "/api/v1/wallet-entries?q=monnaie").get("totalElements").asLong()).isEqualTo(1);
        // Change larger than the amount given is refused.
        call(admin(), "POST", "/api/v1/wallet-entries", m("customerId", customer, "amountGiven", 1000, "changeReturned", 1001), 400);
        // changeReturned may be omitted.
        long kept = post(admin(), "/api/v1/wallet-entries", m("customerId", customer, "amountGiven", 2000)).get("id").asLong();
        call(admin(), "DELETE", "/api/v1/wallet-entries/" + id, null, 200);
        // After the delete, the only entry left for this customer is kept. This shows the update
        // did not add a second entry.
        assertThat(get(admin(), "/api/v1/wallet-entries?q=monnaie").get("content").findValuesAsText("id")).containsExactly(String.valueOf(kept));
        // Creating another entry after a deletion still succeeds.
        post(admin(), "/api/v1/wallet-entries", m("customerId", customer, "amountGiven", 1000));
    }

    @Test
    void storageAssignsRowsAndListsActiveOnes() throws Exception {
        // One shirt and one trouser give two lines, so invoice-level and line-level assignment can
        // be told apart.
        JsonNode inv = deposit("Rangement", 1, 1);
        JsonNode rows = get(admin(), "/api/v1/storage/locations");
        // The first two rows of the listing are used, and their labels are expected back in that
        // order.
        long rowA = rows.get(0).get("id").asLong();
        long rowB = rows.get(1).get("id").asLong();
        post(admin(), "/api/v1/storage/assign", m("invoiceId", inv.get("id").asLong(), "locationId", rowB));
        post(admin(), "/api/v1/storage/assign", m("invoiceId", inv.get("id").asLong(),
                "invoiceLineId", inv.get("lines").get(0).get("id").asLong(), "locationId", rowA));
        JsonNode view = get(admin(), "/api/v1/pickups/invoice/" + inv.get("invoiceNumber").asText());
        assertThat(view.get("lines").findValuesAsText("storageLocationLabel"))
                .containsExactly(rows.get(0).get("label").asText(), rows.get(1).get("label").asText());

        // A location created inactive is left out of the storage listing, while the active "Rangée
        // A" stays.
        post(admin(), "/api/v1/storage-locations", m("rowCode", "Z", "label", "Rangée fermée", "active", false));
        assertThat(get(admin(), "/api/v1/storage/locations").findValuesAsText("label")).contains("Rangée A").doesNotContain("Rangée fermée");
    }
}
