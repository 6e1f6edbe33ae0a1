/*
 * Reads and writes the sales and demo records behind the app's routes. It validates and records a
 * sale, reads a sale back with items, payments and derived amounts, pages and totals sales by
 * filter, and reports whether demo data exists. The companion holds the seeding helpers: they
 * stamp rows relative to a given today and now, insert demo expenses, and record demo purchases. A
 * caller-owned onHand map of stock per product ties them together: seedSales reads it to choose
 * restocks, and seedPurchase adds each bought quantity after the purchase is created, so a run
 * must share one map.
 */
package app.routes

import app.core.AccountingQueries
import app.core.ApiErrors
import app.core.DbMapUtils
import app.core.DecimalRounding
import app.core.JsonAccess
import app.routes.DateUtils.formatEpochMillis
import app.routes.DateUtils.parseIsoDate
import app.routes.DateUtils.startOfDayMillis
import kotlinx.serialization.json.JsonObject
import java.time.LocalDate
import java.util.Locale
import java.util.Random

class DemoDataLoader(val app: AppDatabase) {
    /**
     * Counts is_demo=1 rows per table in DbSchema.demoTableNames, keyed by table name in that
     * list's order.
     */
    fun countDemoRows(): LinkedHashMap<String, Any?> {
        return linkedMapOf<String, Any?>().apply {
            DbSchema.demoTableNames.forEach { table ->
                put(table, DbMapUtils.queryLong(app.database, "SELECT COUNT(*) FROM $table WHERE is_demo=1"))
            }
        }
    }

    /**
     * A missing method counts as cash and case is ignored; credit also needs the sale_credit
     * permission.
     */
    fun createSale(body: JsonObject, user: CurrentUser, now: Long, isDemo: Boolean): LinkedHashMap<String, Any?> {
        var method = JsonAccess.getTrimmedString(body, "method")?.lowercase(Locale.ROOT) ?: "cash"
        if (method !in listOf("cash", "transfer", "credit", "deposit")) {
            ApiErrors.throwBadRequest("Metode bayar harus cash, transfer, credit, atau deposit")
        }
        if (method == "credit" && !user.hasPermission("sale_credit")) {
            throw ApiException("Anda tidak punya akses jual kredit", "FORBIDDEN", 403)
        }
        // Entries that are not JSON objects are dropped, so a cart holding only such entries is
        // rejected as empty.
        val items = JsonAccess.getArray(body, "items")?.mapNotNull { it as? JsonObject } ?: emptyList()
        if (items.isEmpty()) ApiErrors.throwBadRequest("Keranjang masih kosong")

        // The sale is read back after the transaction ends, so the result reflects the stored
        // rows.
        val saleId = app.runInTransaction {
            app.purchases.insertSale(body, user, now, isDemo)
        }
        return loadSale(saleId)
    }

    fun loadSale(saleId: Long): LinkedHashMap<String, Any?> {
        val sale = DbMapUtils.queryRow(app.database, "SELECT * FROM sales WHERE id=?", saleId) ?: throw ApiException("Transaksi tidak ditemukan", "NOT_FOUND", 404)
        val out = LinkedHashMap(sale)
        out["cogs"] = DecimalRounding.round((sale["cogs"] as? Number)?.toDouble() ?: 0.0)
        // Each item row is copied with unit_cost rounded and an image_url from a separate product
        // lookup, one extra query per item.
        val items = app.database.query("SELECT * FROM sale_items WHERE sale_id=? ORDER BY id", saleId).map { item ->
            LinkedHashMap(item).apply {
                put("unit_cost", DecimalRounding.round(DbMapUtils.getDouble("unit_cost", item)))
                val img = DbMapUtils.queryRow(app.database, "SELECT image FROM products WHERE id=?", item["product_id"])?.let { DbMapUtils.getString("image", it) }
                put("image_url", AppDatabase.imageUrl(img))
            }
        }
        val payments = app.database.query("SELECT * FROM receivable_payments WHERE sale_id=? ORDER BY created_at, id", saleId)
        out["items"] = items
        out["payments"] = payments
        val paid = (sale["paid_amount"] as? Number)?.toLong() ?: 0L
        // dp starts as the paid amount not covered by receivable payments: paid_amount 500000 with
        // payments of 150000 and 50000 gives 300000.
        out["dp"] = paid - payments.sumOf { DbMapUtils.getLong("amount", it) }
        out["method_label"] = AccountingQueries.paymentTypeLabel(sale["method"]?.toString())
        val customerId = (sale["customer_id"] as? Number)?.toLong()
        // The deposit balance is added only when the sale has a customer and used a deposit.
        if (customerId != null && ((sale["deposit_used"] as? Number)?.toLong() ?: 0L) > 0L) {
            out["deposit_balance"] = app.ledger.depositBalance(customerId)
        }
        // dp then drops by deposit_used, with a missing value counting as zero; in the example,
        // deposit_used 100000 leaves dp at 200000.
        out["dp"] = ((out["dp"] as Long) - ((out["deposit_used"] as? Number)?.toLong() ?: 0L))
        return out
    }

    fun isDemoLoaded(): Boolean {
        // The checks stop at the first hit: the setting, then any demo sale, then any demo
        // purchase.
        return app.getSetting("demo_loaded") == "1" ||
            DbMapUtils.queryRow(app.database, "SELECT id FROM sales WHERE is_demo=1 LIMIT 1") != null ||
            DbMapUtils.queryRow(app.database, "SELECT id FROM purchases WHERE is_demo=1 LIMIT 1") != null
    }

    fun listSales(params: RequestContext): Map<String, Any?> {
        // Clauses and values grow in step because placeholders bind by position, so each clause
        // must be added together with its values and in the same order.
        val where = mutableListOf<String>()
        val values = mutableListOf<Any?>()
        params.getParam("from")?.let { where += "s.date>=?"; values += parseIsoDate(it).toString() }
        params.getParam("to")?.let { where += "s.date<=?"; values += parseIsoDate(it).toString() }
        params.getParam("q")?.let { q ->
            where += "(s.no LIKE ? OR s.customer_name LIKE ? OR s.note LIKE ?)"
            // The term is bound once per LIKE placeholder.
            repeat(3) { values += "%$q%" }
        }
        params.getParam("method")?.let { where += "s.method=?"; values += it }
        // credit_open and unpaid both mean finished sales with a balance still due and bind no
        // value; any other status is matched exactly.
        params.getParam("status")?.let { status ->
            if (status == "credit_open" || status == "unpaid") {
                where += "s.status='done' AND s.balance_due>0"
            } else {
                where += "s.status=?"; values += status
            }
        }
        params.getLongParam("customer_id")?.let { where += "s.customer_id=?"; values += it.toLong() }
        params.getLongParam("user_id")?.let { where += "s.user_id=?"; values += it.toLong() }

        val whereSql = if (where.isEmpty()) "" else "WHERE " + where.joinToString(" AND ")
        // Page size defaults to 50; limit and offset are bound after the filter values to match
        // the trailing LIMIT ? OFFSET ?.
        val limit = RequestContext.getLimit(params, 50)
        val offset = params.offset
        val sql = "SELECT s.id, s.no, s.date, s.created_at, s.customer_id, s.customer_name, s.customer_category, s.method, s.grand_total,\n               s.net_sales, s.balance_due, s.status, s.user_name, s.is_demo,\n               (SELECT COUNT(*) FROM sale_items i WHERE i.sale_id=s.id) AS item_count,\n               (SELECT COALESCE(SUM(qty),0) FROM sale_items i WHERE i.sale_id=s.id) AS qty_total\n               FROM sales s $whereSql ORDER BY s.created_at DESC, s.id DESC LIMIT ? OFFSET ?"
        val rows = app.database.query(sql, *(values + listOf(limit, offset)).toTypedArray())
        // The total ignores paging but uses the same WHERE and values.
        val total = DbMapUtils.getLong("n", DbMapUtils.queryRow(app.database, "SELECT COUNT(*) AS n FROM sales s $whereSql", *values.toTypedArray())!!)
        // The summary covers finished sales only, so a status filter other than done yields zero
        // count and sums.
        val doneWhere = if (where.isEmpty()) "WHERE s.status='done'" else "$whereSql AND s.status='done'"
        val sum = DbMapUtils.queryRow(
            app.database,
            "SELECT COUNT(*) AS count, COALESCE(SUM(s.grand_total),0) AS grand_total, COALESCE(SUM(s.net_sales),0) AS net FROM sales s $doneWhere",
            *values.toTypedArray()
        )!!
        return mapOf(
            "items" to rows,
            "total_count" to total,
            "sum" to mapOf(
                "count" to DbMapUtils.getLong("count", sum),
                "grand_total" to DbMapUtils.getLong("grand_total", sum),
                "net" to DbMapUtils.getLong("net", sum)
            )
        )
    }

    fun demoStatus(): Map<String, Any?> = mapOf(
        "loaded" to isDemoLoaded(),
        "counts" to countDemoRows()
    )

    companion object {
        // For today, the time is kept before "now" but never earlier than midnight.
        fun timestampOf(today: LocalDate, now: Long, daysAgo: Int, hour: Int, minute: Int): Long {
            val date = today.minusDays(daysAgo.toLong())
            // With hour 16 and minute 0, the stamp lands 57,600,000 ms after the start of the
            // chosen day.
            val ts = startOfDayMillis(date) + hour * 3_600_000L + minute * 60_000L
            // With now at 09:30, a 16:00 stamp today becomes 09:29; with now 30 seconds after
            // midnight, now minus a minute is raised to midnight.
            return if (daysAgo == 0) minOf(ts, now - 60_000L).coerceAtLeast(startOfDayMillis(today)) else ts
        }

        fun insertExpense(loader: DemoDataLoader, user: CurrentUser, today: LocalDate, now: Long, daysAgo: Int, categoryName: String, amount: Long, note: String) {
            // An unknown category name returns without inserting anything.
            val category = DbMapUtils.queryRow(loader.app.database, "SELECT id, name FROM expense_categories WHERE name=?", categoryName) ?: return
            // The row is stamped at 16:00 on the chosen day, and date holds the formatted form of
            // the same stamp.
            loader.app.database.insert(
                "INSERT INTO expenses(date, created_at, category_id, category_name, amount, note, source, ref_id, user_name, is_demo) VALUES(?,?,?,?,?,?,'manual',NULL,?,1)",
                formatEpochMillis(timestampOf(today, now, daysAgo, 16, 0)),
                timestampOf(today, now, daysAgo, 16, 0),
                DbMapUtils.getLong("id", category),
                DbMapUtils.getString("name", category),
                amount,
                note,
                user.name
            )
        }

        fun seedPurchase(
            loader: DemoDataLoader,
            user: CurrentUser,
            rnd: Random,
            pd: LinkedHashMap<Long, Long>,
            today: LocalDate,
            now: Long,
            onHand: HashMap<Long, Long>,
            daysAgo: Int,
            hour: Int,
            supplier: String,
            items: List<Pair<Long, Long>>,
            discPct: Double,
            method: String,
            paid: Long?,
            shipping: Long
        ) {
            // Empty items record nothing and leave onHand untouched.
            if (items.isEmpty()) return
            // Prices come from pd, so a product absent from it sends a null price; paid_amount is
            // included only when paid is given.
            val body = mapOf(
                "supplier_name" to supplier,
                "method" to method,
                "shipping" to shipping,
                "note" to "Data contoh",
                "items" to items.map { (pid, qty) ->
                    mapOf("product_id" to pid, "qty" to qty, "price" to pd[pid], "disc_pct" to discPct)
                }
            ).let { dataMap ->
                if (paid != null) dataMap + mapOf("paid_amount" to paid) else dataMap
            }
            // The stamp's minute comes from rnd and falls between 15 and 44.
            loader.app.purchases.create(
                body.toJsonObject(),
                user,
                timestampOf(today, now, daysAgo, hour, 15 + rnd.nextInt(30)),
                true
            )
            // Stock rises only after create returns, so a failing purchase leaves onHand
            // unchanged.
            items.forEach { (pid, qty) -> onHand[pid] = (onHand[pid] ?: 0L) + qty }
        }

        fun seedSales(
            onHand: HashMap<Long, Long>,
            fast: Set<Long>,
            pd: LinkedHashMap<Long, Long>,
            loader: DemoDataLoader,
            user: CurrentUser,
            rnd: Random,
            today: LocalDate,
            now: Long,
            daysAgo: Int,
            customerName: String,
            method: String,
            ppct: Int,
            shipping: Long,
            noRcv: Set<Long>,
            allIds: List<Long>
        ) {
            // Restock every product whose stock fell below half of its target level.
            val items = allIds.filter { it !in noRcv }.mapNotNull { pid ->
                val qty = (onHand[pid] ?: 0L)
                // A fast product with 10 on hand, below 15, orders 20; a slow one with exactly 8
                // orders nothing.
                val target = if (pid in fast) 30L else 16L
                if (qty < target / 2) pid to (target - qty) else null
            }
            if (items.isEmpty()) return
            // The estimate is 70 percent of each line's listed value, rounded, plus shipping; a
            // product missing from pd adds zero.
            val total = items.sumOf { (pid, qty) -> Math.round(qty * (pd[pid] ?: 0L) * 0.7) } + shipping
            // For credit, paid is ppct percent of the estimate rounded down to a thousand:
            // 1,234,567 at 40 gives 493,826, then 493,000.
            val paid = if (method == "credit") (total * ppct / 100) / 1000 * 1000 else null
            // The restock is recorded at hour 10 with a 30 percent discount, using customerName as
            // the supplier.
            seedPurchase(loader, user, rnd, pd, today, now, onHand, daysAgo, 10, customerName, items, 30.0, method, paid, shipping)
        }

        // Converts a plain map through JsonAccess into the JsonObject that purchases.create takes.
        fun Map<String, Any?>.toJsonObject(): JsonObject = JsonAccess.toJsonElement(this) as JsonObject
    }
}
