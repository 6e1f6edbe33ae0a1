/*
 * Runs the customer, deposit, sale and receivable routes over HTTP with the owner token, the way
 * the page uses them. Each test builds its own products and customers and then traces money and
 * stock through the routes. A sale takes stock down and a void puts it back. Credit sales show up
 * as customer balance and receivables, and deposit sales draw on the deposit ledger. The stock
 * helper reads stock back from the server after each step.
 */
package app.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Base64;

/** Customers, deposits, sales and receivables (jobs 12, 13, 15, 17) through HTTP as the page calls them. */
public class SalesJobsTest extends OwnerSessionTest {

    /**
     * Creates a product with avg_cost at half the price and returns its id; a price of 5000 sends
     * avg_cost 2500 with integer division.
     */
    private long product(String t, String name, long price, long stock) throws Exception {
        return ok(call("POST", "/api/products", "{\"name\":\"" + name + "\",\"price\":" + price + ",\"avg_cost\":" + (price / 2) + ",\"stock\":" + stock + "}", t)).getLong("id");
    }

    private long stock(String t, long id) throws Exception {
        return ok(call("GET", "/api/products/" + id, null, t)).getLong("stock");
    }

    @Test
    public void customersAreMadeListedChangedAndDeactivated() throws Exception {
        String t = ownerToken();
        // The lowercase category agen comes back as Agen.
        JSONObject ani = ok(call("POST", "/api/customers", "{\"name\":\"Ani\",\"category\":\"agen\",\"phone\":\"0812\"}", t));
        assertEquals("Agen", ani.getString("category"));
        long id = ani.getLong("id");
        ok(call("POST", "/api/customers", "{\"name\":\"Budi\",\"phone\":\"0813\"}", t));
        // A customer without a name is refused, and so is the category Tidak Ada.
        refused(400, call("POST", "/api/customers", "{\"phone\":\"0814\"}", t));
        refused(400, call("POST", "/api/customers", "{\"name\":\"Cici\",\"category\":\"Tidak Ada\"}", t));

        // Only the two accepted customers exist; the refused posts created nothing.
        assertEquals(2, ok(call("GET", "/api/customers", null, t)).getJSONArray("items").length());
        // q matches the phone number, so 0812 finds Ani alone.
        JSONArray found = ok(call("GET", "/api/customers?q=0812", null, t)).getJSONArray("items");
        assertEquals(1, found.length());
        assertEquals("Ani", found.getJSONObject(0).getString("name"));
        // Ani is Agen, so the one Reseller match is Budi, who was created without a category.
        assertEquals(1, ok(call("GET", "/api/customers?category=Reseller", null, t)).getJSONArray("items").length());
        // An unknown sort value is not refused; the list still comes back with Budi second.
        assertEquals("Budi", ok(call("GET", "/api/customers?sort=zzz", null, t)).getJSONArray("items").getJSONObject(1).getString("name"));

        // PUT changes only the fields sent: name and address change, while phone keeps 0812.
        JSONObject changed = ok(call("PUT", "/api/customers/" + id, "{\"name\":\"Ani S\",\"address\":\"Jl. Mawar\"}", t));
        assertEquals("Ani S", changed.getString("name"));
        assertEquals("0812", changed.getString("phone"));
        assertEquals("Jl. Mawar", ok(call("GET", "/api/customers/" + id, null, t)).getString("address"));
        refused(404, call("GET", "/api/customers/999", null, t));

        // DELETE takes the customer out of the list, leaving one of the two.
        ok(call("DELETE", "/api/customers/" + id, null, t));
        assertEquals(1, ok(call("GET", "/api/customers", null, t)).getJSONArray("items").length());
    }

    @Test
    public void depositsAreToppedUpAndWithdrawnOnlyByTheOwner() throws Exception {
        String t = ownerToken();
        long id = ok(call("POST", "/api/customers", "{\"name\":\"Ani\"}", t)).getLong("id");
        // A body with only amount counts as a topup: 0 + 100000 = 100000, then a transfer topup of
        // 50000 makes 150000.
        assertEquals(100000, ok(call("POST", "/api/customers/" + id + "/deposits", "{\"amount\":100000}", t)).getLong("balance"));
        assertEquals(150000, ok(call("POST", "/api/customers/" + id + "/deposits", "{\"type\":\"topup\",\"amount\":50000,\"method\":\"transfer\"}", t)).getLong("balance"));
        // Refused: a zero amount, qris as deposit method, and a withdrawal of 200000 against a
        // balance of 150000.
        refused(400, call("POST", "/api/customers/" + id + "/deposits", "{\"amount\":0}", t));
        refused(400, call("POST", "/api/customers/" + id + "/deposits", "{\"amount\":1000,\"method\":\"qris\"}", t));
        refused(400, call("POST", "/api/customers/" + id + "/deposits", "{\"type\":\"withdraw\",\"amount\":200000}", t));

        // A second user may top up (150000 + 10000 = 160000) but gets 403 on a withdrawal.
        ok(call("POST", "/api/users", "{\"name\":\"Kasir\",\"username\":\"kasir\",\"password\":\"kasir1\"}", t));
        String cashier = ok(call("POST", "/api/login", "{\"username\":\"kasir\",\"password\":\"kasir1\"}", null)).getString("token");
        ok(call("POST", "/api/customers/" + id + "/deposits", "{\"amount\":10000}", cashier));
        refused(403, call("POST", "/api/customers/" + id + "/deposits", "{\"type\":\"withdraw\",\"amount\":10000}", cashier));

        // 160000 - 60000 = 100000.
        JSONObject after = ok(call("POST", "/api/customers/" + id + "/deposits", "{\"type\":\"withdraw\",\"amount\":60000,\"method\":\"cash\"}", t));
        assertEquals(100000, after.getLong("balance"));
        // Four entries, three topups and one withdrawal. The newest comes first, and the
        // withdrawal is stored with a negative amount.
        JSONArray items = ok(call("GET", "/api/customers/" + id + "/deposits", null, t)).getJSONArray("items");
        assertEquals(4, items.length());
        assertEquals(-60000, items.getJSONObject(0).getLong("amount"));
        assertEquals("withdraw", items.getJSONObject(0).getString("type"));
        // The customer record's deposit field shows the same 100000 as the ledger.
        assertEquals(100000, ok(call("GET", "/api/customers/" + id, null, t)).getLong("deposit"));
    }

    @Test
    public void cashSaleIsListedPrintedAndVoided() throws Exception {
        String t = ownerToken();
        long tea = product(t, "Teh Botol", 5000, 10);
        long rice = product(t, "Beras 5kg", 12000, 5);
        // Tea is 2 x 5000 = 10000, less a 1000 rupiah line discount, so line_total is 9000. Rice
        // adds 12000, making grand_total 21000, and the change from 25000 is 4000.
        JSONObject sale = ok(call("POST", "/api/sales", "{\"method\":\"cash\",\"cash_received\":25000,\"items\":["
                + "{\"product_id\":" + tea + ",\"qty\":2,\"disc_type\":\"rp\",\"disc_value\":1000},"
                + "{\"product_id\":" + rice + ",\"qty\":1}]}", t));
        assertEquals(21000, sale.getLong("grand_total"));
        assertEquals(1000, sale.getLong("item_discount"));
        assertEquals(4000, sale.getLong("change_amount"));
        assertEquals("done", sale.getString("status"));
        // The number is PJ-, six digits, then a counter, which is 0001 for the first sale.
        assertTrue(sale.getString("no"), sale.getString("no").matches("PJ-\\d{6}-0001"));
        assertEquals(2, sale.getJSONArray("items").length());
        assertEquals(9000, sale.getJSONArray("items").getJSONObject(0).getLong("line_total"));
        // Stock drops by the quantities sold: tea 10 - 2 = 8, rice 5 - 1 = 4.
        assertEquals(8, stock(t, tea));
        assertEquals(4, stock(t, rice));
        long id = sale.getLong("id");

        JSONObject list = ok(call("GET", "/api/sales", null, t));
        assertEquals(1, list.getJSONArray("items").length());
        // qty_total sums the line quantities, 2 + 1 = 3.
        assertEquals(3, list.getJSONArray("items").getJSONObject(0).getLong("qty_total"));
        assertEquals(sale.getString("no"), ok(call("GET", "/api/sales/" + id, null, t)).getString("no"));

        JSONObject receipt = ok(call("GET", "/api/sales/" + id + "/receipt", null, t));
        String text = receipt.getString("text");
        // The receipt text carries the store details from setup and the total written with a dot
        // as the thousands separator.
        assertTrue(text, text.contains("Toko Uji") && text.contains("Jl. Uji 1") && text.contains("0811") && text.contains("Teh Botol") && text.contains("21.000"));
        // The escpos route returns the printer bytes Base64-encoded in data; only the first two
        // bytes are checked.
        byte[] escpos = Base64.getDecoder().decode(ok(call("GET", "/api/sales/" + id + "/escpos", null, t)).getString("data"));
        assertEquals(0x1B, escpos[0]);
        assertEquals(0x40, escpos[1]);

        // A blank reason is refused. Voiding returns the sold quantities to stock, and a second
        // void of the same sale is refused.
        refused(400, call("POST", "/api/sales/" + id + "/void", "{\"reason\":\"  \"}", t));
        JSONObject voided = ok(call("POST", "/api/sales/" + id + "/void", "{\"reason\":\"Salah input\"}", t));
        assertEquals("void", voided.getString("status"));
        assertEquals(10, stock(t, tea));
        assertEquals(5, stock(t, rice));
        refused(400, call("POST", "/api/sales/" + id + "/void", "{\"reason\":\"lagi\"}", t));

        // With shipping_by store, the 3000 shipping is not added to the sale. grand_total stays at
        // the 12000 rice price and the transfer pays it in full. The shipping is booked as an
        // expense with source sale_shipping, which voiding the sale removes.
        JSONObject transfer = ok(call("POST", "/api/sales", "{\"method\":\"transfer\",\"shipping\":3000,\"shipping_by\":\"store\",\"items\":[{\"product_id\":" + rice + ",\"qty\":1}]}", t));
        assertEquals(12000, transfer.getLong("grand_total"));
        assertEquals(12000, transfer.getLong("paid_amount"));
        assertEquals(0, transfer.getLong("balance_due"));
        assertEquals(3000, byField(ok(call("GET", "/api/expenses", null, t)).getJSONArray("items"), "source", "sale_shipping").getLong("amount"));
        ok(call("POST", "/api/sales/" + transfer.getLong("id") + "/void", "{\"reason\":\"Batal\"}", t));
        assertNull(byField(ok(call("GET", "/api/expenses", null, t)).getJSONArray("items"), "source", "sale_shipping"));

        // Refused sales: no items, qris as method, and qty 11 against a tea stock of 10 (back at
        // 10 after the void). The last body has no method at all.
        refused(400, call("POST", "/api/sales", "{\"method\":\"cash\",\"items\":[]}", t));
        refused(400, call("POST", "/api/sales", "{\"method\":\"qris\",\"items\":[{\"product_id\":" + tea + ",\"qty\":1}]}", t));
        refused(400, call("POST", "/api/sales", "{\"items\":[{\"product_id\":" + tea + ",\"qty\":11}]}", t));
        refused(404, call("GET", "/api/sales/999", null, t));
    }

    @Test
    public void creditAndDepositSalesShowOnTheCustomerAndReceivables() throws Exception {
        String t = ownerToken();
        long tea = product(t, "Teh Botol", 5000, 10);
        long id = ok(call("POST", "/api/customers", "{\"name\":\"Ani\"}", t)).getLong("id");

        // 4 x 5000 = 20000 with 5000 paid up front, so dp is 5000 and balance_due 15000.
        JSONObject credit = ok(call("POST", "/api/sales", "{\"method\":\"credit\",\"customer_id\":" + id + ",\"paid_amount\":5000,\"items\":[{\"product_id\":" + tea + ",\"qty\":4}]}", t));
        assertEquals(15000, credit.getLong("balance_due"));
        assertEquals(5000, credit.getLong("dp"));
        assertEquals("Ani", credit.getString("customer_name"));
        // The customer shows the open credit as balance and counts one open note.
        JSONObject customer = ok(call("GET", "/api/customers/" + id, null, t));
        assertEquals(15000, customer.getLong("balance"));
        assertEquals(1, customer.getLong("open_notes"));
        // Receivables group notes by customer, and the only note here is the credit sale.
        JSONObject receivables = ok(call("GET", "/api/receivables", null, t));
        assertEquals(15000, receivables.getLong("total"));
        JSONObject owed = receivables.getJSONArray("customers").getJSONObject(0);
        assertEquals(id, owed.getLong("customer_id"));
        assertEquals(credit.getLong("id"), owed.getJSONArray("notes").getJSONObject(0).getLong("sale_id"));
        assertEquals(credit.getString("no"), owed.getJSONArray("notes").getJSONObject(0).getString("no"));

        // A 20000 topup then pays a 2 x 5000 = 10000 sale entirely from the deposit, leaving
        // 10000. A 3 x 5000 = 15000 deposit sale is then refused with only 10000 left.
        ok(call("POST", "/api/customers/" + id + "/deposits", "{\"amount\":20000}", t));
        JSONObject paidFromDeposit = ok(call("POST", "/api/sales", "{\"method\":\"deposit\",\"customer_id\":" + id + ",\"items\":[{\"product_id\":" + tea + ",\"qty\":2}]}", t));
        assertEquals(10000, paidFromDeposit.getLong("deposit_used"));
        assertEquals(10000, paidFromDeposit.getLong("deposit_balance"));
        assertEquals(0, paidFromDeposit.getLong("balance_due"));
        assertEquals(10000, ok(call("GET", "/api/customers/" + id + "/deposits", null, t)).getLong("balance"));
        refused(400, call("POST", "/api/sales", "{\"method\":\"deposit\",\"customer_id\":" + id + ",\"items\":[{\"product_id\":" + tea + ",\"qty\":3}]}", t));

        // Both sales belong to the customer and bought quantities total 4 + 2 = 6; only the credit
        // sale is still unpaid, and tea stock is 10 - 4 - 2 = 4.
        assertEquals(2, ok(call("GET", "/api/customers/" + id + "/sales", null, t)).getJSONArray("items").length());
        JSONObject bought = ok(call("GET", "/api/customers/" + id + "/products", null, t));
        assertEquals(6, bought.getLong("qty"));
        assertEquals("Teh Botol", bought.getJSONArray("items").getJSONObject(0).getString("name"));
        assertEquals(1, ok(call("GET", "/api/sales?status=unpaid", null, t)).getJSONArray("items").length());
        assertEquals(4, stock(t, tea));

        // Receivables: pay part, void that payment, a payment of 0 refused.
        refused(400, call("POST", "/api/receivables/pay", "{\"customer_id\":" + id + ",\"amount\":0}", t));
        // Paying 6000 on the credit note leaves 15000 - 6000 = 9000 on the note and in the total.
        // Voiding that payment restores 15000 and drops it from the payment list.
        ok(call("POST", "/api/receivables/pay", "{\"sale_id\":" + credit.getLong("id") + ",\"amount\":6000,\"method\":\"transfer\"}", t));
        assertEquals(9000, ok(call("GET", "/api/sales/" + credit.getLong("id"), null, t)).getLong("balance_due"));
        assertEquals(9000, ok(call("GET", "/api/receivables", null, t)).getLong("total"));
        JSONArray payments = ok(call("GET", "/api/receivables/payments", null, t)).getJSONArray("items");
        assertEquals(1, payments.length());
        assertEquals(6000, payments.getJSONObject(0).getLong("amount"));
        ok(call("POST", "/api/receivables/payments/" + payments.getJSONObject(0).getLong("id") + "/void", null, t));
        assertEquals(15000, ok(call("GET", "/api/receivables", null, t)).getLong("total"));
        assertEquals(0, ok(call("GET", "/api/receivables/payments", null, t)).getJSONArray("items").length());

        // Voiding the deposit sale gives the deposit back.
        ok(call("POST", "/api/sales/" + paidFromDeposit.getLong("id") + "/void", "{\"reason\":\"Batal\"}", t));
        // The 10000 left plus the 10000 given back makes 20000, and the voided sale no longer
        // appears among done sales.
        assertEquals(20000, ok(call("GET", "/api/customers/" + id + "/deposits", null, t)).getLong("balance"));
        assertNull(byField(ok(call("GET", "/api/sales?status=done", null, t)).getJSONArray("items"), "id", paidFromDeposit.getLong("id")));
        // Sales write activity entries under the action penjualan.
        assertNotNull(byField(ok(call("GET", "/api/activity", null, t)).getJSONArray("items"), "action", "penjualan"));
    }
}
