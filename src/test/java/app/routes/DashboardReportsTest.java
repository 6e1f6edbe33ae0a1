/*
 * Builds one small store through the API and checks that the dashboard, the chart and the reports
 * derive their totals from those rows. makeRows must run first in each test, since it signs in and
 * fills the fields that the requests use. period() spans yesterday to today so that the expense
 * dated yesterday falls inside it, and single-day requests show what falls out. Malformed dates
 * get 400 from the dashboard, the chart and the period-based reports.
 */
package app.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.net.URLEncoder;
import java.time.LocalDate;

/**
 * Dashboard, chart and the reports the page opens (jobs 21, 22), over a store with two products,
 * one purchase, a cash sale, a credit sale to a customer today and an expense yesterday.
 */
public class DashboardReportsTest extends OwnerSessionTest {
    /**
     * These fields are set by makeRows, so each test calls it before any request.
     */
    private String token;
    private long kopi;
    private long teh;
    /**
     * Id and default category of the one customer, read back from the create response and used to
     * match report rows.
     */
    private long siti;
    private String sitiCategory;
    /**
     * ISO date strings from the local clock, used directly as from and to values.
     */
    private String yesterday;
    private String today;

    /** Kopi cost 10000 / price 15000, Teh cost 5000 / price 8000; 10 of each bought, 3 of each sold. */
    private void makeRows() throws Exception {
        token = ownerToken();
        today = LocalDate.now().toString();
        yesterday = LocalDate.now().minusDays(1).toString();
        kopi = ok(call("POST", "/api/products", "{\"name\":\"Kopi\",\"price\":15000}", token)).getLong("id");
        teh = ok(call("POST", "/api/products", "{\"name\":\"Teh\",\"price\":8000}", token)).getLong("id");
        JSONObject customer = ok(call("POST", "/api/customers", "{\"name\":\"Siti\"}", token));
        siti = customer.getLong("id");
        // The category is read back instead of sent, so the test follows whatever default the
        // server assigns.
        sitiCategory = customer.getString("category");
        ok(call("POST", "/api/purchases", "{\"supplier_name\":\"Supplier A\",\"method\":\"cash\",\"items\":["
                + "{\"product_id\":" + kopi + ",\"qty\":10,\"price\":10000},{\"product_id\":" + teh + ",\"qty\":10,\"price\":5000}]}", token));
        // walk-in cash sale: 2 Kopi = 30000, cost 20000
        ok(call("POST", "/api/sales", "{\"method\":\"cash\",\"cash_received\":50000,\"items\":[{\"product_id\":" + kopi + ",\"qty\":2}]}", token));
        // credit sale to Siti: 1 Kopi + 3 Teh = 39000, cost 25000
        ok(call("POST", "/api/sales", "{\"method\":\"credit\",\"paid_amount\":0,\"customer_id\":" + siti + ",\"items\":["
                + "{\"product_id\":" + kopi + ",\"qty\":1},{\"product_id\":" + teh + ",\"qty\":3}]}", token));
        // Takes the first expense category listed, since the test only needs some valid id.
        long category = ok(call("GET", "/api/expense-categories", null, token)).getJSONArray("items").getJSONObject(0).getLong("id");
        // The expense is dated yesterday, so period() includes it while today-only requests leave
        // it out.
        ok(call("POST", "/api/expenses", "{\"category_id\":" + category + ",\"amount\":5000,\"date\":\"" + yesterday + "\"}", token));
    }

    private String period() {
        return "from=" + yesterday + "&to=" + today;
    }

    @Test
    public void dashboardAndChartShowTheDaysTotals() throws Exception {
        makeRows();
        JSONObject dash = ok(call("GET", "/api/dashboard?" + period(), null, token));
        // Net sales of 69000 = 30000 cash + 39000 credit, and the 6 items = 2 + 1 + 3.
        assertEquals(69000, dash.getJSONObject("sales").getLong("net"));
        assertEquals(2, dash.getJSONObject("sales").getLong("count"));
        assertEquals(6, dash.getJSONObject("sales").getLong("items"));
        // Gross profit of 24000 = 69000 in sales - 45000 cost (20000 + 25000), and the net profit
        // of 19000 takes off the 5000 expense.
        assertEquals(24000, dash.getLong("gross_profit"));
        assertEquals(5000, dash.getLong("expenses"));
        assertEquals(19000, dash.getLong("net_profit"));
        // The credit sale was made with nothing paid, so its full 39000 is one open receivable
        // note.
        assertEquals(39000, dash.getLong("receivable_total"));
        assertEquals(1, dash.getLong("receivable_notes"));
        // A stock value of 105000 = 7 Kopi at a cost of 10000 + 7 Teh at a cost of 5000, the units
        // left after the sales.
        assertEquals(105000, dash.getLong("stock_value"));
        assertEquals(30000, dash.getJSONObject("by_method").getLong("cash"));
        assertEquals(39000, dash.getJSONObject("by_method").getLong("credit"));
        // daily has one entry for each day in the range, including yesterday, which has no sales.
        assertEquals(2, dash.getJSONArray("daily").length());
        assertEquals(yesterday, dash.getJSONObject("period").getString("from"));
        assertEquals(today, dash.getJSONObject("period").getString("to"));
        assertEquals(false, dash.getBoolean("demo"));
        // today alone leaves yesterday's expense out
        assertEquals(24000, ok(call("GET", "/api/dashboard?from=" + today + "&to=" + today, null, token)).getLong("net_profit"));

        JSONObject chart = ok(call("GET", "/api/dashboard/chart?" + period(), null, token));
        assertEquals(69000, chart.getLong("total"));
        JSONArray days = chart.getJSONArray("daily");
        assertEquals(2, days.length());
        // Yesterday's chart entry exists with a net of zero, since the expense is not part of
        // sales.
        assertEquals(0, byField(days, "date", yesterday).getLong("net"));
        JSONObject day = byField(days, "date", today);
        assertEquals(69000, day.getLong("net"));
        assertEquals(2, day.getLong("count"));
        assertEquals(30000, day.getLong("cash"));
        assertEquals(39000, day.getLong("credit"));
        assertEquals(0, ok(call("GET", "/api/dashboard/chart?from=" + yesterday + "&to=" + yesterday, null, token)).getLong("total"));

        // Month 13 and a word in place of a date are both refused rather than ignored.
        refused(400, call("GET", "/api/dashboard?from=2024-13-01", null, token));
        refused(400, call("GET", "/api/dashboard/chart?to=kemarin", null, token));
    }

    @Test
    public void salesProfitAndPurchaseReportsMatchTheRows() throws Exception {
        makeRows();
        JSONObject sales = ok(call("GET", "/api/reports/sales?" + period(), null, token));
        assertEquals(69000, sales.getLong("net"));
        assertEquals(69000, sales.getLong("gross"));
        assertEquals(2, sales.getLong("count"));
        assertEquals(30000, sales.getJSONObject("by_method").getLong("cash"));
        assertEquals(1, sales.getJSONObject("by_method_count").getLong("credit"));
        // Kopi tops the list with 3 sold (2 cash + 1 credit) for 45000.
        JSONObject top = sales.getJSONArray("top_products").getJSONObject(0);
        assertEquals("Kopi", top.getString("name"));
        assertEquals(3, top.getLong("qty"));
        assertEquals(45000, top.getLong("total"));
        assertEquals(2, sales.getJSONArray("daily").length());
        assertEquals(0, ok(call("GET", "/api/reports/sales?from=" + yesterday + "&to=" + yesterday, null, token)).getLong("count"));

        JSONObject pl = ok(call("GET", "/api/reports/profit-loss?" + period(), null, token));
        assertEquals(69000, pl.getLong("net_sales"));
        assertEquals(45000, pl.getLong("cogs"));
        assertEquals(24000, pl.getLong("gross_profit"));
        assertEquals(5000, pl.getLong("expense_total"));
        assertEquals(19000, pl.getLong("net_profit"));
        // Checks the identity net_profit = net_sales - cogs - expense_total directly.
        assertEquals(pl.getLong("net_sales") - pl.getLong("cogs") - pl.getLong("expense_total"), pl.getLong("net_profit"));
        assertEquals(1, pl.getJSONArray("expenses").length());
        // Today alone leaves out the expense, so net profit equals gross profit.
        JSONObject plToday = ok(call("GET", "/api/reports/profit-loss?from=" + today + "&to=" + today, null, token));
        assertEquals(0, plToday.getLong("expense_total"));
        assertEquals(24000, plToday.getLong("net_profit"));

        JSONObject purchases = ok(call("GET", "/api/reports/purchases?" + period(), null, token));
        // The total of 150000 = 10 × 10000 + 10 × 5000, all cash, from one purchase note with two
        // products.
        assertEquals(150000, purchases.getLong("total"));
        assertEquals(1, purchases.getLong("count"));
        assertEquals(150000, purchases.getLong("cash"));
        assertEquals("Supplier A", purchases.getJSONArray("by_supplier").getJSONObject(0).getString("name"));
        assertEquals(2, purchases.getJSONArray("top_products").length());
        assertEquals(0, ok(call("GET", "/api/reports/purchases?from=" + yesterday + "&to=" + yesterday, null, token)).getLong("count"));

        refused(400, call("GET", "/api/reports/sales?from=2024-13-01", null, token));
        refused(400, call("GET", "/api/reports/profit-loss?to=31-12-2024", null, token));
        refused(400, call("GET", "/api/reports/purchases?from=bukan", null, token));
    }

    @Test
    public void customerProductAndStockReportsMatchTheRows() throws Exception {
        makeRows();
        // Per-customer report for the credit customer: 2 products, 4 units (1 + 3) and one
        // transaction of 39000.
        JSONObject bySiti = ok(call("GET", "/api/reports/customer-products?customer_id=" + siti + "&" + period(), null, token));
        assertEquals("Siti", bySiti.getJSONObject("customer").getString("name"));
        assertEquals(2, bySiti.getJSONArray("items").length());
        assertEquals(39000, bySiti.getLong("total"));
        assertEquals(4, bySiti.getLong("qty"));
        assertEquals(1, bySiti.getLong("trx"));
        assertEquals(39000, bySiti.getLong("net"));
        // Without customer_id, the report covers walk-in sales under the name Umum: the 2-unit
        // cash sale of 30000.
        JSONObject walkIn = ok(call("GET", "/api/reports/customer-products?" + period(), null, token));
        assertEquals("Umum", walkIn.getJSONObject("customer").getString("name"));
        assertEquals(30000, walkIn.getLong("total"));
        assertEquals(2, walkIn.getLong("qty"));
        // An id that matches no customer gives 404.
        refused(404, call("GET", "/api/reports/customer-products?customer_id=" + (siti + 100), null, token));

        // The Kopi buyers are the walk-in customer and the credit customer, with 3 units for
        // 45000.
        JSONObject kopiBuyers = ok(call("GET", "/api/reports/product-customers?product_id=" + kopi + "&" + period(), null, token));
        assertEquals("Kopi", kopiBuyers.getJSONObject("product").getString("name"));
        assertEquals(2, kopiBuyers.getJSONArray("items").length());
        assertEquals(3, kopiBuyers.getLong("qty"));
        assertEquals(45000, kopiBuyers.getLong("total"));
        // Teh was bought only on credit: 3 × 8000 = 24000.
        JSONObject tehBuyers = ok(call("GET", "/api/reports/product-customers?product_id=" + teh + "&" + period(), null, token));
        assertEquals(1, tehBuyers.getJSONArray("items").length());
        assertEquals("Siti", tehBuyers.getJSONArray("items").getJSONObject(0).getString("name"));
        assertEquals(24000, tehBuyers.getLong("total"));
        // product_id is required, so leaving it out gives 400.
        refused(400, call("GET", "/api/reports/product-customers", null, token));

        JSONObject customers = ok(call("GET", "/api/reports/customers?" + period(), null, token));
        assertEquals(69000, customers.getLong("total"));
        JSONObject sitiRow = byField(customers.getJSONArray("items"), "customer_id", siti);
        assertNotNull(sitiRow);
        assertEquals(39000, sitiRow.getLong("total"));
        // The balance equals the total because nothing was paid on the credit sale.
        assertEquals(39000, sitiRow.getLong("balance"));
        assertEquals(1, sitiRow.getLong("trx"));
        // by_category splits the 69000 into 39000 for the customer's category and 30000 for
        // walk-in sales.
        assertEquals(39000, byField(customers.getJSONArray("by_category"), "category", sitiCategory).getLong("total"));
        assertEquals(30000, byField(customers.getJSONArray("by_category"), "category", "Umum").getLong("total"));
        // Filtering by category leaves one customer row and only its 39000; the name is
        // URL-encoded because it goes into a query string.
        JSONObject narrowed = ok(call("GET", "/api/reports/customers?category=" + URLEncoder.encode(sitiCategory, "UTF-8") + "&" + period(), null, token));
        assertEquals(1, narrowed.getJSONArray("items").length());
        assertEquals(39000, narrowed.getLong("total"));
        // A day that February does not have is refused, so dates are checked as real calendar
        // days.
        refused(400, call("GET", "/api/reports/customers?from=2024-02-30", null, token));

        JSONObject stock = ok(call("GET", "/api/reports/stock", null, token));
        assertEquals(105000, stock.getLong("stock_value"));
        // A retail value of 161000 = 7 × 15000 + 7 × 8000, a potential profit of 56000 = 161000 -
        // 105000 in cost, and a total quantity of 14 = 7 + 7.
        assertEquals(161000, stock.getLong("retail_value"));
        assertEquals(56000, stock.getLong("potential_profit"));
        assertEquals(2, stock.getLong("product_count"));
        assertEquals(14, stock.getLong("total_qty"));
        // Kopi's value of 70000 = 7 × 10000 at cost price.
        assertEquals(70000, byField(stock.getJSONArray("items"), "id", kopi).getLong("value"));
        // filter=empty finds nothing, since both products still hold 7 units, while filter=all
        // lists both.
        assertEquals(0, ok(call("GET", "/api/reports/stock?filter=empty", null, token)).getJSONArray("items").length());
        assertTrue(ok(call("GET", "/api/reports/stock?filter=all", null, token)).getJSONArray("items").length() == 2);
    }
}
