/*
 * Builds one of three responses depending on kind: 0 gives per-customer sales for a date range
 * with per-category totals, 1 gives a stock valuation of active products with counts per stock
 * flag, and any other value loads demo data. Both report branches read rows as maps, add derived
 * fields, and sort them with RowSorter before returning a map for the response. The demo branch
 * checks preconditions, runs DemoTask in a transaction, records an event and returns the demo
 * status.
 */
package app.routes

import app.actions.DemoTask
import app.core.ApiErrors
import app.core.DbMapUtils
import kotlin.math.roundToLong

class ReportHandlers(
    private val store: AppDatabase,
    private val kind: Int,
) : (RequestContext) -> Any? {
    override fun invoke(ctx: RequestContext): Any? = when (kind) {
        0 -> {
            // Sales per customer for the period, with totals per customer category
            val app = store
            val dr = ctx.getDateRange()
            val category = ctx.getParam("category")
            // The LEFT JOIN lets a sale whose customer record is gone fall back to the name and
            // category stored on the sale, and all sales with a null customer_id group into a
            // single row.
            val credit = app.database.query(
                "SELECT s.customer_id, COALESCE(c.name, s.customer_name) AS name, COALESCE(c.category, s.customer_category) AS category,\n" +
                    "               COUNT(*) AS trx, SUM(s.net_sales) AS total FROM sales s LEFT JOIN customers c ON c.id=s.customer_id\n" +
                    "               WHERE s.status='done' AND s.date>=? AND s.date<=? GROUP BY s.customer_id",
                dr.from, dr.to,
            )
            // Outstanding balances are summed over all done sales, not only the requested date
            // range, and keyed by customer id.
            val balance = hashMapOf<Long, Long>()
            app.database.query(
                "SELECT customer_id, SUM(balance_due) AS b FROM sales " +
                    "WHERE status='done' AND balance_due>0 AND customer_id IS NOT NULL GROUP BY customer_id",
            ).forEach { it -> balance[DbMapUtils.getLong("customer_id", it)] = DbMapUtils.getLong("b", it) }
            val customers = credit.map { it ->
                val cid = it["customer_id"]
                linkedMapOf(
                    "customer_id" to cid,
                    "name" to if (cid == null) "Umum (tanpa nama)" else DbMapUtils.getString("name", it),
                    "category" to if (cid == null) "Umum" else DbMapUtils.getString("category", it),
                    "trx" to DbMapUtils.getLong("trx", it),
                    "total" to DbMapUtils.getLong("total", it),
                    "balance" to if (cid != null) (balance[DbMapUtils.getLong("customer_id", it)] ?: 0L) else 0L,
                )
            }.sortedWith(RowSorter(9))
            val full = customers
            // Known categories plus those found in the rows, with "Umum" always last
            val categories = (app.ledger.customerCategories() + full.mapNotNull { c -> c["category"] as? String }.filter { it != "Umum" }).distinct() + "Umum"
            // Categories with no matching rows still appear, with zero counts and totals.
            val byCategory = categories.map { cat ->
                val rows = full.filter { c -> c["category"] == cat }
                mapOf(
                    "category" to cat,
                    "customers" to if (cat == "Umum") rows.sumOf { c -> c["trx"] as Long } else rows.size.toLong(),
                    "trx" to rows.sumOf { c -> c["trx"] as Long },
                    "total" to rows.sumOf { c -> c["total"] as Long },
                )
            }
            // The category parameter narrows only items and total; by_category is always built
            // from every customer.
            val list = if (category.isNullOrBlank()) customers else customers.filter { c -> c["category"] == category }
            mapOf("period" to dr.toQueryParams(), "by_category" to byCategory, "items" to list, "total" to list.sumOf { c -> c["total"] as Long })
        }
        1 -> {
            // Stock value per product, with counts per stock flag
            val app = store
            val filter = ctx.getParam("filter")
            val all = app.products.listActiveProducts()
            // Each product's cost value is rounded before summing, and negative stock counts as 0,
            // e.g. avg_cost 1250.5 with stock 3 adds 3752, while stock -2 adds 0.
            val totalValue = all.sumOf { r -> ((r["avg_cost"] as Number).toDouble() * (r["stock"] as Long).coerceAtLeast(0)).roundToLong() }
            val retailValue = all.sumOf { r -> (r["price"] as Long) * (r["stock"] as Long).coerceAtLeast(0) }
            val filtered = all.filter { r ->
                when (filter) {
                    "order" -> r["flag"] == "order"
                    "bad" -> r["flag"] == "bad"
                    "over" -> r["flag"] == "over"
                    "empty" -> (r["stock"] as Long) <= 0
                    else -> true
                }
            }
            val items = filtered
                .map { r ->
                    r["value"] = ((r["avg_cost"] as Number).toDouble() * (r["stock"] as Long).coerceAtLeast(0)).roundToLong()
                    r["retail_value"] = (r["price"] as Long) * (r["stock"] as Long).coerceAtLeast(0)
                    r
                }
                .sortedWith(ProductComparators(9, RowSorter(14)))
            mapOf(
                "stock_value" to totalValue,
                "retail_value" to retailValue,
                "potential_profit" to retailValue - totalValue,
                "product_count" to all.size,
                "total_qty" to all.sumOf { r -> (r["stock"] as Long).coerceAtLeast(0) },
                "order_count" to all.count { r -> r["flag"] == "order" },
                "bad_count" to all.count { r -> r["flag"] == "bad" },
                "over_count" to all.count { r -> r["flag"] == "over" },
                "empty_count" to all.count { r -> (r["stock"] as Long) <= 0 },
                "items" to items,
            )
        }
        else -> {
            // Load demo data
            val demo = store.sales
            val user = ctx.requireUser()
            // Loading demo data twice is rejected with a bad request.
            if (demo.isDemoLoaded()) ApiErrors.throwBadRequest("Data contoh sudah dimuat")
            val app = demo.app
            // With the catalog enabled, products are seeded; otherwise at least one active product
            // must already exist before demo sales can be generated.
            if (app.isCatalogEnabled()) app.products.seedProducts() else {
                val has = DbMapUtils.queryRow(app.database, "SELECT id FROM products WHERE active=1 LIMIT 1")
                if (has == null) ApiErrors.throwBadRequest("Tambahkan barang dulu (manual atau Import dari Excel), lalu muat data contoh.")
            }
            app.runInTransaction(DemoTask(2, demo, user))
            app.recordEvent(user, "demo", "Muat data contoh")
            demo.demoStatus()
        }
    }
}
