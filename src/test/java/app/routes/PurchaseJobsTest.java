/*
 * Covers purchases, suppliers, payables, stock counts and expenses through HTTP, and each test
 * starts from a fresh owner session. The product helper sets an opening stock with a given average
 * cost, which the purchase and stock-count tests use to check cost arithmetic. The main purchase
 * test follows one credit purchase through the supplier balance, payables, a payment and its void,
 * and then voids the purchase, which must undo the stock, the debt and the shipping expense.
 */
package app.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Suppliers, purchases, payables, stock counts and expenses (jobs 14, 16, 18-20) through HTTP. */
public class PurchaseJobsTest extends OwnerSessionTest {

    /**
     * The name goes into the JSON unescaped, so it must contain no quote.
     */
    private long product(String t, String name, long price, long cost, long stock) throws Exception {
        return ok(call("POST", "/api/products", "{\"name\":\"" + name + "\",\"price\":" + price + ",\"avg_cost\":" + cost + ",\"stock\":" + stock + "}", t)).getLong("id");
    }

    @Test
    public void creditPurchaseRaisesStockAndCostShowsInPayablesAndIsVoided() throws Exception {
        String t = ownerToken();
        long tea = product(t, "Teh Botol", 5000, 3000, 10);
        long rice = product(t, "Beras 5kg", 12000, 1500, 0);
        // A purchase with no items is refused; the next one is a credit purchase that, unlike the
        // accepted one below, names no supplier, and it is refused too.
        refused(400, call("POST", "/api/purchases", "{\"method\":\"cash\",\"items\":[]}", t));
        refused(400, call("POST", "/api/purchases", "{\"method\":\"credit\",\"items\":[{\"product_id\":" + tea + ",\"qty\":1,\"price\":1000}]}", t));

        // Lines 38000 (10 x 4000 less 2000) and 10000, invoice discount 4800 shared 3800 / 1000, shipping 5000.
        JSONObject purchase = ok(call("POST", "/api/purchases", "{\"method\":\"credit\",\"supplier_name\":\"CV Maju\",\"shipping\":5000,"
                + "\"disc_type\":\"rp\",\"disc_value\":4800,\"items\":["
                + "{\"product_id\":" + tea + ",\"qty\":10,\"price\":4000,\"disc_type\":\"rp\",\"disc_value\":2000},"
                + "{\"product_id\":" + rice + ",\"qty\":5,\"price\":2000}]}", t));
        // Grand total: 38000 + 10000 = 48000, less the 4800 invoice discount is 43200, plus 5000
        // shipping gives 48200; with nothing paid, all of it is still due.
        assertEquals(48200, purchase.getLong("grand_total"));
        assertEquals(48200, purchase.getLong("balance_due"));
        // total_discount holds only the 4800 invoice discount, and the 2000 line discount is
        // reported separately as item_discount.
        assertEquals(4800, purchase.getLong("total_discount"));
        assertEquals(2000, purchase.getLong("item_discount"));
        assertTrue(purchase.getString("no"), purchase.getString("no").matches("PB-\\d{6}-0001"));
        // Tea's unit cost is its line total less its share of the invoice discount, 4800 x 38000 /
        // 48000 = 3800, so (38000 - 3800) / 10 = 3420; shipping is not folded in.
        assertEquals(3420.0, purchase.getJSONArray("items").getJSONObject(0).getDouble("unit_cost"), 0.001);
        JSONObject teaNow = ok(call("GET", "/api/products/" + tea, null, t));
        assertEquals(20, teaNow.getLong("stock"));
        // The average cost blends old and new stock: (10 x 3000 + 10 x 3420) / 20 = 64200 / 20 =
        // 3210.
        assertEquals(3210.0, teaNow.getDouble("avg_cost"), 0.01);
        assertEquals(5, ok(call("GET", "/api/products/" + rice, null, t)).getLong("stock"));
        long id = purchase.getLong("id");

        JSONObject suppliers = ok(call("GET", "/api/suppliers", null, t));
        JSONObject maju = byField(suppliers.getJSONArray("items"), "name", "CV Maju");
        // The supplier comes from supplier_name on the purchase, and its balance is the unpaid
        // 48200.
        assertEquals(48200, maju.getLong("balance"));
        // The phone is stored trimmed, as both the PUT reply and the later search show.
        JSONObject phone = ok(call("PUT", "/api/suppliers/" + maju.getLong("id"), "{\"phone\":\" 0821 \"}", t));
        assertEquals("0821", phone.getString("phone"));
        assertEquals("0821", ok(call("GET", "/api/suppliers?q=maju", null, t)).getJSONArray("items").getJSONObject(0).getString("phone"));

        JSONObject payables = ok(call("GET", "/api/payables", null, t));
        assertEquals(48200, payables.getLong("total"));
        // Payables group open notes by supplier, and this note points back to the purchase by both
        // id and number.
        JSONObject note = payables.getJSONArray("suppliers").getJSONObject(0).getJSONArray("notes").getJSONObject(0);
        assertEquals(id, note.getLong("purchase_id"));
        assertEquals(purchase.getString("no"), note.getString("no"));
        assertEquals(1, ok(call("GET", "/api/purchases", null, t)).getJSONArray("items").length());
        assertEquals(2, ok(call("GET", "/api/purchases/" + id, null, t)).getJSONArray("items").length());
        // The purchase's shipping is also booked as an expense of 5000 with source
        // purchase_shipping.
        JSONObject shipping = byField(ok(call("GET", "/api/expenses", null, t)).getJSONArray("items"), "source", "purchase_shipping");
        assertEquals(5000, shipping.getLong("amount"));

        // Payables: pay part, void that payment, a payment of 0 refused.
        refused(400, call("POST", "/api/payables/pay", "{\"purchase_id\":" + id + ",\"amount\":0}", t));
        // The payment names only the supplier, yet it lands on the one open purchase and cuts its
        // balance from 48200 to 28200.
        ok(call("POST", "/api/payables/pay", "{\"supplier_id\":" + maju.getLong("id") + ",\"amount\":20000}", t));
        assertEquals(28200, ok(call("GET", "/api/purchases/" + id, null, t)).getLong("balance_due"));
        assertEquals(28200, ok(call("GET", "/api/payables", null, t)).getLong("total"));
        JSONArray payments = ok(call("GET", "/api/payables/payments", null, t)).getJSONArray("items");
        assertEquals(1, payments.length());
        assertEquals(purchase.getString("no"), payments.getJSONObject(0).getString("purchase_no"));
        // Voiding the payment puts the full 48200 back into payables.
        ok(call("POST", "/api/payables/payments/" + payments.getJSONObject(0).getLong("id") + "/void", null, t));
        assertEquals(48200, ok(call("GET", "/api/payables", null, t)).getLong("total"));

        // A void without a reason is refused; with one, the void returns stock to 10 and 0, clears
        // the debt and removes the shipping expense.
        refused(400, call("POST", "/api/purchases/" + id + "/void", "{}", t));
        assertEquals("void", ok(call("POST", "/api/purchases/" + id + "/void", "{\"reason\":\"Salah supplier\"}", t)).getString("status"));
        assertEquals(10, ok(call("GET", "/api/products/" + tea, null, t)).getLong("stock"));
        assertEquals(0, ok(call("GET", "/api/products/" + rice, null, t)).getLong("stock"));
        assertEquals(0, ok(call("GET", "/api/payables", null, t)).getLong("total"));
        assertNull(byField(ok(call("GET", "/api/expenses", null, t)).getJSONArray("items"), "source", "purchase_shipping"));
    }

    @Test
    public void suggestListsProductsToReorder() throws Exception {
        String t = ownerToken();
        long tea = product(t, "Teh Botol", 5000, 3000, 10);
        long rice = product(t, "Beras 5kg", 12000, 9000, 10);
        // Selling 9 of tea's 10 leaves 1, so only tea appears under filter=order, with a positive
        // suggested quantity, while rice keeps its 10.
        ok(call("POST", "/api/sales", "{\"items\":[{\"product_id\":" + tea + ",\"qty\":9}]}", t));
        JSONArray order = ok(call("GET", "/api/purchases/suggest?filter=order", null, t)).getJSONArray("items");
        assertEquals(1, order.length());
        assertEquals(tea, order.getJSONObject(0).getLong("id"));
        assertTrue(order.getJSONObject(0).getLong("suggest") > 0);
        // This purchase sends neither method nor supplier and is still accepted; the suggestion
        // then reports its price of 8000 as rice's default price, with price_source last.
        ok(call("POST", "/api/purchases", "{\"items\":[{\"product_id\":" + rice + ",\"qty\":1,\"price\":8000}]}", t));
        JSONArray all = ok(call("GET", "/api/purchases/suggest?q=beras", null, t)).getJSONArray("items");
        assertEquals(1, all.length());
        assertEquals(8000, all.getJSONObject(0).getLong("default_price"));
        assertEquals("last", all.getJSONObject(0).getString("price_source"));
    }

    @Test
    public void stockCountSetsStockAndShowsInAdjustmentsAndMoves() throws Exception {
        String t = ownerToken();
        long tea = product(t, "Teh Botol", 5000, 3000, 12);
        // An empty item list and a negative counted quantity are both refused.
        refused(400, call("POST", "/api/stock/adjust", "{\"items\":[]}", t));
        refused(400, call("POST", "/api/stock/adjust", "{\"items\":[{\"product_id\":" + tea + ",\"counted\":-1}]}", t));
        JSONObject adjusted = ok(call("POST", "/api/stock/adjust", "{\"items\":[{\"product_id\":" + tea + ",\"counted\":9,\"reason\":\"Rusak\"}]}", t));
        // Counting 9 against a stock of 12 gives diff 9 - 12 = -3, and the adjustment's value is
        // -3 x the average cost of 3000 = -9000.
        assertEquals(-3, adjusted.getJSONArray("items").getJSONObject(0).getLong("diff"));
        assertEquals(9, ok(call("GET", "/api/products/" + tea, null, t)).getLong("stock"));
        JSONObject adjustment = ok(call("GET", "/api/stock/adjustments", null, t)).getJSONArray("items").getJSONObject(0);
        assertEquals("Rusak", adjustment.getString("reason"));
        assertEquals(-9000, adjustment.getLong("value"));
        JSONArray moves = ok(call("GET", "/api/stock/moves?product_id=" + tea, null, t)).getJSONArray("items");
        JSONObject move = byField(moves, "type", "adjust");
        assertEquals(-3, move.getLong("qty"));
        assertEquals(9, move.getLong("stock_after"));
        // The move list needs product_id, so the same call without it answers 400.
        refused(400, call("GET", "/api/stock/moves", null, t));
    }

    @Test
    public void expensesAndTheirCategoriesAreKept() throws Exception {
        String t = ownerToken();
        JSONArray categories = ok(call("GET", "/api/expense-categories", null, t)).getJSONArray("items");
        // Ongkos Kirim is a system category, and it can be neither deleted nor renamed.
        JSONObject shipping = byField(categories, "name", "Ongkos Kirim");
        assertEquals(true, shipping.getBoolean("system"));
        refused(400, call("DELETE", "/api/expense-categories/" + shipping.getLong("id"), null, t));
        refused(400, call("PUT", "/api/expense-categories/" + shipping.getLong("id"), "{\"name\":\"Kirim\"}", t));

        long cat = ok(call("POST", "/api/expense-categories", "{\"name\":\"Kebersihan\"}", t)).getLong("id");
        // Category names must be unique regardless of case, so kebersihan clashes with Kebersihan.
        refused(400, call("POST", "/api/expense-categories", "{\"name\":\"kebersihan\"}", t));
        JSONObject expense = ok(call("POST", "/api/expenses", "{\"category_id\":" + cat + ",\"amount\":25000,\"date\":\"2024-03-05\",\"note\":\"Sapu\"}", t));
        assertEquals("Kebersihan", expense.getString("category"));
        long id = expense.getLong("id");
        ok(call("POST", "/api/expenses", "{\"category_id\":" + cat + ",\"amount\":10000,\"date\":\"2024-04-01\"}", t));
        // An amount of 0 is refused; the first expense is then raised to 30000 and its category
        // renamed.
        refused(400, call("POST", "/api/expenses", "{\"category_id\":" + cat + ",\"amount\":0}", t));
        assertEquals(30000, ok(call("PUT", "/api/expenses/" + id, "{\"amount\":30000}", t)).getLong("amount"));
        ok(call("PUT", "/api/expense-categories/" + cat, "{\"name\":\"Bersih-bersih\"}", t));

        // Only the first expense falls in this range, and it shows the category's new name.
        JSONObject march = ok(call("GET", "/api/expenses?from=2024-03-01&to=2024-03-31", null, t));
        assertEquals(1, march.getJSONArray("items").length());
        assertEquals(30000, march.getLong("total"));
        assertEquals("Bersih-bersih", march.getJSONArray("items").getJSONObject(0).getString("category"));
        // Filtering by the category over the whole year returns both expenses.
        assertEquals(2, ok(call("GET", "/api/expenses?from=2024-01-01&to=2024-12-31&category_id=" + cat, null, t)).getJSONArray("items").length());

        ok(call("DELETE", "/api/expenses/" + id, null, t));
        assertEquals(0, ok(call("GET", "/api/expenses?from=2024-03-01&to=2024-03-31", null, t)).getJSONArray("items").length());
        long spare = ok(call("POST", "/api/expense-categories", "{\"name\":\"Cadangan\"}", t)).getLong("id");
        ok(call("DELETE", "/api/expense-categories/" + spare, null, t));
        assertNull(byField(ok(call("GET", "/api/expense-categories", null, t)).getJSONArray("items"), "name", "Cadangan"));
        assertNotNull(byField(ok(call("GET", "/api/expense-categories", null, t)).getJSONArray("items"), "name", "Bersih-bersih"));
    }
}
