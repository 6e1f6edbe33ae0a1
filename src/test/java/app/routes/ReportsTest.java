/*
 * Builds one row of each kind (a product, a customer, a credit purchase and a credit sale, a
 * payment on each, an expense) and checks that the report routes reflect them. The stock reports
 * and the spreadsheet export are all read against the same purchase of 10 and sale of 2.
 */
package app.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.core.SpreadsheetReader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

public class ReportsTest extends OwnerSessionTest {
    @Test
    public void reportsFollowTheRowsMade() throws Exception {
        String token = ownerToken();
        long product = expect(200, call("POST", "/api/products", "{\"name\":\"Kopi\",\"price\":15000}", token)).getLong("id");
        long customer = expect(200, call("POST", "/api/customers", "{\"name\":\"Siti\"}", token)).getLong("id");
        // The purchase brings 10 into stock and the credit sale takes 2 out, which leaves 8 for
        // the stock reports.
        long purchase = expect(200, call("POST", "/api/purchases", "{\"supplier_name\":\"Supplier A\",\"method\":\"credit\",\"paid_amount\":0,"
                + "\"items\":[{\"product_id\":" + product + ",\"qty\":10,\"price\":10000}]}", token)).getLong("id");
        long sale = expect(200, call("POST", "/api/sales", "{\"method\":\"credit\",\"paid_amount\":0,\"customer_id\":" + customer
                + ",\"items\":[{\"product_id\":" + product + ",\"qty\":2}]}", token)).getLong("id");
        expect(200, call("POST", "/api/payables/pay", "{\"purchase_id\":" + purchase + ",\"amount\":30000}", token));
        expect(200, call("POST", "/api/receivables/pay", "{\"sale_id\":" + sale + ",\"amount\":10000}", token));
        JSONArray categories = expect(200, call("GET", "/api/expense-categories", null, token)).getJSONArray("items");
        long category = categories.getJSONObject(0).getLong("id");
        long otherCategory = categories.getJSONObject(1).getLong("id");
        expect(200, call("POST", "/api/expenses", "{\"category_id\":" + category + ",\"amount\":5000}", token));

        // The payables and receivables report totals match the payments just made, 30000 and
        // 10000, not the 70000 still owed on the purchase.
        assertEquals(30000, expect(200, call("GET", "/api/reports/payables", null, token)).getLong("total"));
        assertEquals(10000, expect(200, call("GET", "/api/reports/receivables", null, token)).getLong("total"));
        // A different customer id and the second expense category each give a filtered total of 0.
        assertEquals(0, expect(200, call("GET", "/api/reports/receivables?customer_id=" + (customer + 1), null, token)).getLong("total"));
        assertEquals(5000, expect(200, call("GET", "/api/reports/expenses", null, token)).getLong("total"));
        assertEquals(0, expect(200, call("GET", "/api/reports/expenses?category_id=" + otherCategory, null, token)).getLong("total"));
        // A month of 13 is refused with 400.
        assertEquals(400, call("GET", "/api/reports/expenses?from=2024-13-01", null, token).status);

        JSONObject mutation = expect(200, call("GET", "/api/reports/stock-mutation", null, token));
        JSONObject row = mutation.getJSONArray("items").getJSONObject(0);
        assertEquals(10, row.getLong("in"));
        assertEquals(2, row.getLong("out"));
        assertEquals(8, row.getLong("close"));

        // The stock card opens at 0 and shows the running stock after each move, 10 then 8;
        // without product_id it answers 400.
        JSONObject card = expect(200, call("GET", "/api/reports/stock-card?product_id=" + product, null, token));
        assertEquals(0, card.getLong("open"));
        assertEquals(8, card.getLong("close"));
        JSONArray moves = card.getJSONArray("items");
        assertEquals(10, moves.getJSONObject(0).getLong("stock"));
        assertEquals(8, moves.getJSONObject(1).getLong("stock"));
        assertEquals(400, call("GET", "/api/reports/stock-card", null, token).status);

        // The export is authorised by the token in the query string, the way a download link would
        // send it.
        Answer xlsx = call("GET", "/api/reports/stock-mutation/xlsx?token=" + token, null, null);
        assertEquals(200, xlsx.status);
        assertTrue(xlsx.type.startsWith("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"));
        List<List<String>> rows = SpreadsheetReader.readRows(xlsx.bytes);
        // Row 0 is the header; the product name sits in column 1 and the closing stock of 8 in
        // column 6, read back as text.
        assertEquals("Nama Barang", rows.get(0).get(1));
        assertEquals("Kopi", rows.get(1).get(1));
        assertEquals("8", rows.get(1).get(6));
    }
}
