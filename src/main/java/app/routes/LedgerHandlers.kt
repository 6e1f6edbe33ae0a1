/*
 * Dispatches a numeric route id to one handler body, covering receivables and payables, stock
 * adjustments and moves, expenses and their categories, demo data, and the dashboard, sales,
 * profit, purchase and customer-product reports. Each branch reads its inputs from the
 * RequestContext (date range, query params, JSON body, signed-in user). It then either delegates
 * to the ledger, sales, prefs or syncStore services or runs SQL directly with positional ?
 * parameters. Cancellations, deletions and resets are wrapped in task objects and passed to
 * runInTransaction, and their small ok map is built only after that call returns. Several reports
 * also compute figures for range.previousPeriod() under a prev key so callers can compare two
 * periods.
 */
package app.routes

import app.core.ApiErrors
import app.core.DbMapUtils
import app.core.DecimalRounding
import app.actions.BackgroundAction
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Serves one API route; [routeId] selects which handler runs. */
class LedgerHandlers(val components: AppDatabase, val routeId: Int) : (Any?) -> Any {
    /**
     * ctx is cast to RequestContext by every route that reads it, while routes 0, 4, 9, 10 and 17
     * ignore it. Any routeId above 28 falls through to the per-product customer breakdown in the
     * else branch.
     */
    override fun invoke(ctx: Any?): Any {
        // Every branch returns from inside the when, so the value of invoke is always the map or
        // object produced by the chosen branch; no code runs after it.
        when (routeId) {
            // Takes no request input, so the same receivables summary is built on every call.
            0 -> return components.ledger.buildReceivablesByCustomer()

            1 -> {
                val request = ctx as RequestContext
                // The optional customer_id filter is passed through as it is; a missing parameter
                // arrives as a null id.
                return components.ledger.buildReceivablePaymentReport(
                    request.getDateRange(),
                    request.getLongParam("customer_id")
                )
            }

            2 -> {
                val request = ctx as RequestContext
                // The timestamp comes from components.currentTime() here rather than from the
                // request, and the trailing false is passed unchanged to the ledger.
                return components.ledger.recordCustomerPayment(request.jsonBody(), request.requireUser(), components.currentTime(), false)
            }

            3 -> {
                val request = ctx as RequestContext
                val store = components.ledger
                val id = RequestContext.requireId(request)
                val user = request.requireUser()
                // Cancelling a customer payment and cancelling a supplier payment (route 7) build
                // the same task and differ only in its last argument, 1 here and 0 there.
                components.runInTransaction(PaymentCancelTask(store, id, user, 1))
                return mapOf(Pair("ok", true))
            }

            // Mirrors route 0 for suppliers and likewise ignores ctx.
            4 -> return components.ledger.buildPayablesBySupplier()

            5 -> {
                val request = ctx as RequestContext
                // Same shape as route 1 with supplier_id as the optional filter.
                return components.ledger.buildPayablePaymentReport(request.getDateRange(), request.getLongParam("supplier_id"))
            }

            6 -> {
                val request = ctx as RequestContext
                // Same call pattern as route 2 but records a supplier payment.
                return components.ledger.recordSupplierPayment(request.jsonBody(), request.requireUser(), components.currentTime(), false)
            }

            7 -> {
                val request = ctx as RequestContext
                val store = components.ledger
                val id = RequestContext.requireId(request)
                val user = request.requireUser()
                // See route 3: the same PaymentCancelTask with 0 as its last argument.
                components.runInTransaction(PaymentCancelTask(store, id, user, 0))
                return mapOf(Pair("ok", true))
            }

            8 -> {
                val request = ctx as RequestContext
                // Stock adjustment is delegated whole to the ledger with the same user, clock and
                // false flag pattern as the payment routes.
                return components.ledger.adjustStock(request.jsonBody(), request.requireUser(), components.currentTime(), false)
            }

            9 -> {
                val prefs = components.prefs
                // The guard runs first, so the reset, licence sync and demo sign-in below happen
                // only if ensureNotSetUp returns normally.
                prefs.ensureNotSetUp()
                // The demo task runs in its own transaction before a forced licence sync starts
                // and the demo sign-in is attempted.
                components.runInTransaction(DatabaseResetTask(prefs, 1))
                // The second argument is true here, and the sync is started after the reset
                // transaction has returned.
                LicenseManager.syncPeriodically(components.scheduler, true)
                // prefs.signIn is SetupService.completeSetup: with mode demo it finishes setup as a
                // demo store and signs the demo owner in.
                @Suppress("UNCHECKED_CAST") val login = prefs.completeSetup(JsonObject(mapOf(Pair("mode", JsonPrimitive("demo"))))) as Map<String, Any?>
                // In Kotlin map addition the right-hand entries win, so demo and username from
                // this literal override any same-named keys returned by completeSetup.
                return login + mapOf(Pair("demo", true), Pair("username", "demo"))
            }

            10 -> {
                // Delegates to the sales service and, like route 0, reads nothing from ctx.
                return components.sales.demoStatus()
            }

            11 -> {
                val request = ctx as RequestContext
                val range = request.getDateRange()
                val productFilter = request.getLongParam("product_id")
                // The bind list starts with the two range bounds because the first two ? in the
                // SQL are the date bounds; the product filter is appended last to match its
                // placeholder.
                var params: MutableList<Any?> = arrayListOf(range.from, range.to)
                var productWhere = ""
                if (productFilter != null) {
                    params.add(productFilter)
                    // The leading space keeps the clause separate from the date condition when
                    // concatenated; with no product_id the string stays empty and only two
                    // parameters are bound.
                    productWhere = " AND a.product_id=?"
                }
                // LEFT JOIN keeps adjustment rows even when no matching product row exists; newest
                // first, with id breaking ties on equal created_at.
                var itemMaps =
                    components.database.query(
                        "SELECT a.*, p.code, p.name, p.avg_cost FROM stock_adjustments a LEFT JOIN products p ON p.id=a.product_id\n" +
                                "               WHERE a.date>=? AND a.date<=?" +
                                productWhere +
                                " ORDER BY a.created_at DESC, a.id DESC", *params.toTypedArray()
                    )
                return mapOf(
                    Pair(
                        "items", itemMaps.map { row ->
                            val enriched = LinkedHashMap(row)
                            // The value is computed from the unrounded avg_cost in the original
                            // row. For example, avg_cost 1250.5 with diff -3 gives -3751.5, which
                            // Math.round turns into -3751.
                            val diff = DbMapUtils.getLong("diff", row).toDouble()
                            enriched.put(
                                "value",
                                Math.round(DbMapUtils.getDouble("avg_cost", row) * diff)
                            )
                            // The avg_cost key is then overwritten in the copy with its
                            // DecimalRounding form, so the returned cost can be rounded while
                            // value was not computed from it.
                            enriched.put("avg_cost", DecimalRounding.round(DbMapUtils.getDouble("avg_cost", row)))
                            enriched
                        }), Pair("period", range.toQueryParams())
                )
            }

            12 -> {
                val request = ctx as RequestContext
                val productId = request.getLongParam("product_id")
                // A request without product_id goes to ApiErrors.throwBadRequest instead of
                // listing moves for every product.
                if (productId == null) ApiErrors.throwBadRequest("product_id wajib")
                // The row cap comes from RequestContext.getLimit with 100 as its default and is
                // bound as the LIMIT parameter.
                val limit = RequestContext.getLimit(request, 100)
                return mapOf(
                    Pair(
                        "items", components.database.query(
                            "SELECT * FROM stock_moves WHERE product_id=? ORDER BY created_at DESC, id DESC LIMIT ?",
                            productId,
                            limit
                        )
                    )
                )
            }

            13 -> {
                val request = ctx as RequestContext
                return components.ledger.buildExpenseReport(request.getDateRange(), request.getLongParam("category_id"))
            }

            14 -> {
                val request = ctx as RequestContext
                // Passing null as the id makes saveExpense handle a new expense; route 15 passes
                // the path id for an existing one.
                return components.ledger.saveExpense(null, request.jsonBody(), request.requireUser())
            }

            15 -> {
                var request = ctx as RequestContext
                // Same saveExpense call as route 14, but with the id required from the request.
                return components.ledger.saveExpense(RequestContext.requireId(request), request.jsonBody(), request.requireUser())
            }

            16 -> {
                var request = ctx as RequestContext
                val store = components.ledger
                val id = RequestContext.requireId(request)
                val user = request.requireUser()
                // The expense is loaded before the delete task so that a missing id becomes a 404
                // and the source check below has a row to inspect.
                val expense =
                    DbMapUtils.queryRow(components.database, "SELECT * FROM expenses WHERE id=?", id)
                        ?: throw ApiException("Pengeluaran tidak ditemukan", "NOT_FOUND", 404)
                // Only rows whose source is exactly manual pass; any other value, including null,
                // is rejected with a bad request.
                if (DbMapUtils.getString("source", expense) != "manual") {
                    ApiErrors.throwBadRequest("Pengeluaran otomatis (ongkir) hanya bisa dihapus dengan membatalkan transaksinya")
                }
                // The loaded row is handed to the task together with its id; route 20 uses the
                // same task type with 2 as the last argument.
                components.runInTransaction(RecordDeleteTask(store, id, user, expense, 1))
                return mapOf(Pair("ok", true))
            }

            17 -> {
                // The correlated subquery counts the expenses of each category, so categories with
                // no expenses report 0; rows are ordered by sort, then by name ignoring case.
                var itemMaps =
                    components.database.query(
                        "SELECT c.*, (SELECT COUNT(*) FROM expenses e WHERE e.category_id=c.id) AS count\n" +
                                "               FROM expense_categories c ORDER BY c.sort, c.name COLLATE NOCASE"
                    )
                return mapOf(
                    Pair(
                        "items", itemMaps.map { row ->
                            val enriched = LinkedHashMap(row)
                            // Turns the stored integer into a boolean: exactly 1 becomes true and
                            // any other value becomes false.
                            enriched.put("system", DbMapUtils.getLong("system", row) == 1L)
                            enriched
                        })
                )
            }

            18 -> {
                val request = ctx as RequestContext
                // A null id marks a new category, as with saveExpense in route 14.
                return components.ledger.saveCategory(null, request.jsonBody(), request.requireUser())
            }

            19 -> {
                var request = ctx as RequestContext
                // The update path of saveCategory, with the id taken from the request.
                return components.ledger.saveCategory(
                    RequestContext.requireId(request),
                    request.jsonBody(),
                    request.requireUser()
                )
            }

            20 -> {
                var request = ctx as RequestContext
                val store = components.ledger
                val id = RequestContext.requireId(request)
                val user = request.requireUser()
                // Loading the category first gives a 404 for unknown ids and supplies the system
                // flag checked next.
                val category =
                    DbMapUtils.queryRow(components.database, "SELECT * FROM expense_categories WHERE id=?", id)
                        ?: throw ApiException("Kategori tidak ditemukan", "NOT_FOUND", 404)
                // Categories with system equal to 1 cannot be deleted; any other value lets the
                // delete proceed.
                if (DbMapUtils.getLong("system", category) == 1L) {
                    ApiErrors.throwBadRequest("Kategori sistem tidak bisa dihapus")
                }
                // The category row is passed into RecordDeleteTask along with its id, user and the
                // argument 2.
                components.runInTransaction(RecordDeleteTask(store, id, user, category, 2))
                return mapOf(Pair("ok", true))
            }

            21 -> {
                val request = ctx as RequestContext
                val demo = components.sales
                val user = request.requireUser()
                // The count is taken before the background action runs, so removed reports how
                // many demo rows there were at that moment, not a count checked afterwards.
                val removed = demo.countDemoRows()
                // The transaction is run through demo.app rather than components, with 5 as the
                // action's last argument.
                demo.app.runInTransaction(BackgroundAction(demo, user, removed, 5))
                return mapOf(Pair("ok", true), Pair("removed", removed), Pair("loaded", false))
            }

            22 -> {
                val request = ctx as RequestContext
                val prefs = components.prefs
                val user = request.requireUser()
                // The setting is compared as a string, so only the value "1" allows the reset; a
                // missing setting or any other value is rejected.
                if (components.getSetting("demo_mode") != "1") {
                    ApiErrors.throwBadRequest("Bukan mode demo")
                }
                // Same reset task as route 9 but with 0 as its argument, and no sign-in follows;
                // the response instead reports setup_done false and the requesting username.
                components.runInTransaction(DatabaseResetTask(prefs, 0))
                return mapOf(Pair("ok", true), Pair("setup_done", false), Pair("by", user.username))
            }

            23 -> {
                val request = ctx as RequestContext
                val store = components.syncStore
                val range = request.getDateRange()
                // buildReport returns a mutable map, and every other dashboard section is added to
                // it as a key, starting with the previous period's report under prev.
                var report = store.buildReport(range)
                report["prev"] = store.buildReport(range.previousPeriod())
                // Each daily row is cut down to its date, net and count entries, dropping any
                // other columns that dailySales returns.
                var daily =
                    store.dailySales(range).map { row ->
                        mapOf(
                            Pair("date", row["date"]),
                            Pair("net", row["net"]),
                            Pair("count", row["count"])
                        )
                    }
                report["daily"] = daily
                report["by_method"] = store.netSalesByMethod(range)
                val app = store.app
                // Active products are loaded once and filtered in memory four times: by flag
                // order, bad and over, and by a positive avg_daily.
                var seedRows = app.products.listActiveProducts()
                var orderRows =
                    seedRows.filter { row ->
                        row["flag"] == "order"
                    }.sortedWith(ProductComparators(7, RowSorter(10)))
                var badRows =
                    seedRows.filter { row ->
                        row["flag"] == "bad"
                    }.sortedWith(RowSorter(11))
                // The order, bad and over lists are capped at 20 entries each, but the matching
                // _count keys hold the full filtered size. For example, 35 products flagged order
                // give 20 rows and order_count 35.
                report["order"] =
                    orderRows.take(20).map { item ->
                        StoreService.toProductMap(
                            item
                        )
                    }
                report["order_count"] = orderRows.size
                // Only products with avg_daily above 0.0 are considered fast movers, and at most
                // 10 of them are returned after sorting.
                var salesRows =
                    seedRows.filter { row ->
                        (row["avg_daily"] as Double) > 0.0
                    }.sortedWith(ProductComparators(8, RowSorter(13)))
                report["fast"] =
                    salesRows.take(10).map { item ->
                        StoreService.toProductMap(
                            item
                        )
                    }
                report["bad"] =
                    badRows.take(20).map { item ->
                        StoreService.toProductMap(
                            item
                        )
                    }
                report["bad_count"] = badRows.size
                var overRows =
                    seedRows.filter { row ->
                        row["flag"] == "over"
                    }.sortedWith(ProductComparators(6, RowSorter(12)))
                report["over"] =
                    overRows.take(20).map { item ->
                        StoreService.toProductMap(
                            item
                        )
                    }
                report["over_count"] = overRows.size
                val db = app.database
                // The receivable and payable totals and note counts ignore the requested range and
                // cover every done document that still has a positive balance_due; COALESCE turns
                // an empty sum into 0.
                report["receivable_total"] =
                    DbMapUtils.queryLong(
                        db,
                        "SELECT COALESCE(SUM(balance_due),0) FROM sales WHERE status='done' AND balance_due>0"
                    )
                report["receivable_notes"] =
                    DbMapUtils.queryLong(db, "SELECT COUNT(*) FROM sales WHERE status='done' AND balance_due>0")
                // Unlike receivable_notes, this count keeps only receivables whose sale date falls
                // inside the requested range.
                report["receivable_new"] =
                    DbMapUtils.queryLong(
                        db,
                        "SELECT COUNT(*) FROM sales WHERE status='done' AND balance_due>0 AND date>=? AND date<=?",
                        range.from,
                        range.to
                    )
                report["payable_total"] =
                    DbMapUtils.queryLong(
                        db,
                        "SELECT COALESCE(SUM(balance_due),0) FROM purchases WHERE status='done' AND balance_due>0"
                    )
                report["payable_notes"] =
                    DbMapUtils.queryLong(db, "SELECT COUNT(*) FROM purchases WHERE status='done' AND balance_due>0")
                report["by_method_count"] = store.countByMethod(range)
                // deposit_total sums every deposit row of any type with no date limit, while
                // deposit_in below counts only topup rows inside the range.
                report["deposit_total"] =
                    DbMapUtils.queryLong(db, "SELECT COALESCE(SUM(amount),0) FROM customer_deposits")
                report["deposit_in"] =
                    DbMapUtils.queryLong(
                        db,
                        "SELECT COALESCE(SUM(amount),0) FROM customer_deposits WHERE type='topup' AND date>=? AND date<=?",
                        range.from,
                        range.to
                    )
                // Only positive stock counts toward the value, so negative stock never lowers the
                // total. For example, stocks 10 and -4 at avg_cost 2.5 give 25.0, which rounds to
                // 25.
                report["stock_value"] =
                    Math.round(
                        DbMapUtils.queryDouble(
                            db,
                            "SELECT COALESCE(SUM(CASE WHEN stock>0 THEN stock*avg_cost ELSE 0 END),0) FROM products WHERE active=1"
                        )
                    )
                report["demo"] = app.sales.isDemoLoaded()
                // Each threshold is read with its fallback (7.0, 7.0, 45 and 30.0) so that the
                // client sees the values actually in effect.
                report["settings"] =
                    mapOf(
                        Pair("doi_threshold", app.getDoubleSetting("doi_threshold", 7.0)),
                        Pair("order_days", app.getDoubleSetting("order_days", 7.0)),
                        Pair("bad_stock_days", app.getLongSetting("bad_stock_days", 45L)),
                        Pair("overstock_days", app.getDoubleSetting("overstock_days", 30.0))
                    )
                return report
            }

            24 -> {
                val request = ctx as RequestContext
                val store = components.syncStore
                val range = request.getDateRange()
                // Buckets are keyed by date string, and each bucket starts with zeros for net,
                // count and the three known payment methods.
                val byDate = HashMap<String, LinkedHashMap<String, Long>>()
                val app = store.app
                // The query already groups by date and method, so each row is one method's totals
                // for one day, and several rows can fold into one bucket.
                val rows = app.database.query(
                    "SELECT date, method, COUNT(*) AS n, COALESCE(SUM(net_sales),0) AS t FROM sales WHERE status='done' AND date>=? AND date<=? GROUP BY date, method",
                    range.from,
                    range.to
                )
                for (row in rows) {
                    val date = DbMapUtils.getString("date", row)!!
                    val day = byDate.getOrPut(date) {
                        linkedMapOf(
                            Pair("net", 0L),
                            Pair("count", 0L),
                            Pair("cash", 0L),
                            Pair("transfer", 0L),
                            Pair("credit", 0L)
                        )
                    }
                    // Rows without a payment method count as cash
                    val method = DbMapUtils.getString("method", row) ?: "cash"
                    // net and count accumulate every row of the day regardless of method. For
                    // example, cash n=2 t=50000 and transfer n=1 t=30000 give net 80000 and count
                    // 3.
                    day["net"] = DbMapUtils.getLong("t", row) + day["net"]!!
                    day["count"] = DbMapUtils.getLong("n", row) + day["count"]!!
                    // Each method's total goes under its own key; a method outside cash, transfer
                    // and credit still adds to net and count, but its key is not copied into the
                    // daily output.
                    day[method] = DbMapUtils.getLong("t", row) + (day[method] ?: 0L)
                }
                var total = 0L
                // Iterating range.listDates() rather than the buckets gives one entry per listed
                // date, with zeros where no sales exist, in the order listDates returns.
                val daily = range.listDates().map { date ->
                    val day = byDate[date]
                    // The grand total is accumulated inside the map lambda, so it sums only dates
                    // that appear in listDates.
                    total += day?.get("net") ?: 0L
                    linkedMapOf<String, Any>(
                        Pair("date", date),
                        Pair("net", day?.get("net") ?: 0L),
                        Pair("count", day?.get("count") ?: 0L),
                        Pair("cash", day?.get("cash") ?: 0L),
                        Pair("transfer", day?.get("transfer") ?: 0L),
                        Pair("credit", day?.get("credit") ?: 0L)
                    )
                }
                return linkedMapOf(
                    Pair("period", range.toQueryParams()),
                    Pair("total", total),
                    Pair("daily", daily),
                    Pair("demo", app.sales.isDemoLoaded())
                )
            }

            25 -> {
                val request = ctx as RequestContext
                val store = components.syncStore
                val range = request.getDateRange()
                val summary = store.salesSummary(range)
                // The previous period's summary supplies only net, count, average and its own
                // period in the prev block.
                var prevSummary = store.salesSummary(range.previousPeriod())
                // Top products are ranked by summed line_total for done sales in the range, capped
                // by the bound limit of 20, and each row passes through withImageUrl.
                var topProducts =
                    store.app.database.query(
                        "SELECT i.product_id, i.name, SUM(i.qty) AS qty, SUM(i.line_total) AS total, pr.image AS image FROM sale_items i\n" +
                                "           JOIN sales s ON s.id=i.sale_id LEFT JOIN products pr ON pr.id=i.product_id\n" +
                                "           WHERE s.status='done' AND s.date>=? AND s.date<=? GROUP BY i.product_id ORDER BY total DESC LIMIT ?",
                        range.from,
                        range.to,
                        20
                    ).map { value ->
                        store.withImageUrl(
                            value
                        )
                    }
                // The daily rows are returned reversed from the order dailySales gives them.
                var dailyRows = store.dailySales(range)
                return linkedMapOf(
                    Pair("period", range.toQueryParams()),
                    Pair("net", summary.net),
                    Pair("gross", summary.gross),
                    Pair("discount", summary.discount),
                    Pair("count", summary.count),
                    Pair("avg", summary.average()),
                    Pair("shipping_customer", summary.shipping),
                    Pair("grand_total", summary.grandTotal),
                    Pair("by_method", store.netSalesByMethod(range)),
                    Pair("by_method_count", store.countByMethod(range)),
                    Pair("top_products", topProducts),
                    Pair("daily", dailyRows.reversed()),
                    Pair(
                        "prev",
                        mapOf(
                            Pair("net", prevSummary.net),
                            Pair("count", prevSummary.count),
                            Pair("avg", prevSummary.average()),
                            Pair("period", range.previousPeriod().toQueryParams())
                        )
                    )
                )
            }

            26 -> {
                val request = ctx as RequestContext
                val store = components.syncStore
                val range = request.getDateRange()
                val summary = store.salesSummary(range)
                // Only the first element of each expenseTotals pair is used, for both the current
                // and the previous period.
                val expenseTotal = store.expenseTotals(range).first
                val prevRange = range.previousPeriod()
                val prevSummary = store.salesSummary(prevRange)
                val prevExpenseTotal = store.expenseTotals(prevRange).first
                // gross_profit and net_profit both come from summary.grossProfit(). For example,
                // gross profit 400000 and expenses 150000 give net_profit 250000.
                val profit = summary.grossProfit()
                val marginPct = store.percentage(summary.grossProfit(), summary.net)
                // Grouping on the category's current name, falling back to the name stored on the
                // expense, lets expenses whose category row is not found still be grouped by their
                // stored name.
                var expenseRows =
                    store.app.database.query(
                        "SELECT COALESCE(c.name, e.category_name) AS category, SUM(e.amount) AS amount, COUNT(*) AS count FROM expenses e\n" +
                                "           LEFT JOIN expense_categories c ON c.id=e.category_id WHERE e.date>=? AND e.date<=? GROUP BY COALESCE(c.name, e.category_name)\n" +
                                "           ORDER BY amount DESC",
                        range.from,
                        range.to
                    )
                return linkedMapOf(
                    Pair("period", range.toQueryParams()),
                    Pair("gross_sales", summary.gross),
                    Pair("discount", summary.discount),
                    Pair("net_sales", summary.net),
                    Pair("cogs", Math.round(summary.cogs)),
                    Pair("gross_profit", profit),
                    Pair("margin_pct", marginPct),
                    Pair("expenses", expenseRows),
                    Pair("expense_total", expenseTotal),
                    Pair("net_profit", summary.grossProfit() - expenseTotal),
                    Pair("shipping_collected", summary.shipping),
                    Pair("count", summary.count),
                    Pair(
                        "prev",
                        mapOf(
                            Pair("period", prevRange.toQueryParams()),
                            Pair("net_sales", prevSummary.net),
                            Pair("gross_profit", prevSummary.grossProfit()),
                            Pair("net_profit", prevSummary.grossProfit() - prevExpenseTotal),
                            Pair("expense_total", prevExpenseTotal)
                        )
                    )
                )
            }

            27 -> {
                val request = ctx as RequestContext
                val store = components.syncStore
                val range = request.getDateRange()
                val db = store.app.database
                // An aggregate query without GROUP BY returns exactly one row even when nothing
                // matches, so the !! on this row and the next does not depend on any purchases
                // existing.
                var totalRow =
                    DbMapUtils.queryRow(
                        db,
                        "SELECT COUNT(*) AS n, COALESCE(SUM(grand_total),0) AS total, COALESCE(SUM(subtotal),0) AS gross,\n" +
                                "               COALESCE(SUM(discount_total),0) AS disc, COALESCE(SUM(shipping),0) AS ship,\n" +
                                "               COALESCE(SUM(CASE WHEN method='cash' THEN grand_total ELSE 0 END),0) AS cash,\n" +
                                "               COALESCE(SUM(CASE WHEN method='credit' THEN grand_total ELSE 0 END),0) AS credit,\n" +
                                "               COALESCE(SUM(balance_due),0) AS balance FROM purchases WHERE status='done' AND date>=? AND date<=?",
                        range.from,
                        range.to
                    )!!
                var prevRow =
                    DbMapUtils.queryRow(
                        db,
                        "SELECT COALESCE(SUM(grand_total),0) AS total, COUNT(*) AS n FROM purchases WHERE status='done' AND date>=? AND date<=?",
                        range.previousPeriod().from,
                        range.previousPeriod().to
                    )!!
                // Purchases without a supplier name are grouped under a fixed fallback label, and
                // suppliers are ordered by their summed grand_total.
                var supplierRows =
                    db.query(
                        "SELECT supplier_id, COALESCE(supplier_name,'Tanpa supplier') AS name, COUNT(*) AS count, SUM(grand_total) AS total,\n" +
                                "               SUM(balance_due) AS balance FROM purchases WHERE status='done' AND date>=? AND date<=?\n" +
                                "               GROUP BY supplier_id, supplier_name ORDER BY total DESC",
                        range.from,
                        range.to
                    )
                // Purchase lines are valued net of their allocated discount and ranked by quantity
                // rather than value, capped at 20.
                var topProducts =
                    db.query(
                        "SELECT i.product_id, i.name, SUM(i.qty) AS qty, SUM(i.line_total - i.alloc_discount) AS total, pr.image AS image FROM purchase_items i\n" +
                                "               JOIN purchases pu ON pu.id=i.purchase_id LEFT JOIN products pr ON pr.id=i.product_id\n" +
                                "               WHERE pu.status='done' AND pu.date>=? AND pu.date<=? GROUP BY i.product_id ORDER BY qty DESC LIMIT 20",
                        range.from,
                        range.to
                    ).map { value ->
                        store.withImageUrl(
                            value
                        )
                    }
                val totalVal = DbMapUtils.getLong("total", totalRow)
                val discVal = DbMapUtils.getLong("disc", totalRow)
                val grossVal = DbMapUtils.getLong("gross", totalRow)
                return linkedMapOf(
                    Pair("period", range.toQueryParams()),
                    Pair("total", totalVal),
                    Pair("gross", grossVal),
                    Pair("discount", discVal),
                    Pair("discount_pct", store.percentage(discVal, grossVal)),
                    Pair("shipping", DbMapUtils.getLong("ship", totalRow)),
                    Pair("cash", DbMapUtils.getLong("cash", totalRow)),
                    Pair("credit", DbMapUtils.getLong("credit", totalRow)),
                    Pair("balance", DbMapUtils.getLong("balance", totalRow)),
                    Pair("count", DbMapUtils.getLong("n", totalRow)),
                    Pair("by_supplier", supplierRows),
                    Pair("top_products", topProducts),
                    Pair(
                        "prev",
                        mapOf(
                            Pair("total", DbMapUtils.getLong("total", prevRow)),
                            Pair("count", DbMapUtils.getLong("n", prevRow))
                        )
                    )
                )
            }

            28 -> {
                val request = ctx as RequestContext
                val store = components.syncStore
                val range = request.getDateRange()
                val customerParam = request.getParam("customer_id")
                // Missing, unparsable or non-positive ids select walk-in sales
                val customerId = customerParam?.toLongOrNull()?.takeIf { it > 0L }
                val app = store.app
                // A known id with no customer row becomes a 404, while walk-in sales get a fixed
                // placeholder customer with a null id.
                var customer =
                    if (customerId != null) {
                        DbMapUtils.queryRow(
                            app.database,
                            "SELECT id, name, category, phone FROM customers WHERE id=?",
                            customerId
                        )
                            ?: throw ApiException("Pelanggan tidak ditemukan", "NOT_FOUND", 404)
                    } else {
                        mapOf(
                            Pair("id", null),
                            Pair("name", "Umum"),
                            Pair("category", "Umum")
                        )
                    }
                // The condition text and the bind list are built from the same customerId test, so
                // the optional third ? appears exactly when its value is added after the two
                // dates.
                val condition =
                    if (customerId != null) "s.customer_id=?" else "s.customer_id IS NULL"
                var params: MutableList<Any?> = arrayListOf(range.from, range.to)
                if (customerId != null) params.add(customerId)
                var items =
                    app.database.query(
                        "SELECT i.product_id, i.name, SUM(i.qty) AS qty, SUM(i.line_total) AS total, pr.image AS image FROM sale_items i\n" +
                                "               JOIN sales s ON s.id=i.sale_id LEFT JOIN products pr ON pr.id=i.product_id\n" +
                                "               WHERE s.status='done' AND s.date>=? AND s.date<=? AND " +
                                condition +
                                " GROUP BY i.product_id ORDER BY total DESC", *params.toTypedArray()
                    ).map { value ->
                        store.withImageUrl(
                            value
                        )
                    }
                // The same condition and parameters are reused for the item query, the sale count
                // and the net sum, so all three describe the same set of sales.
                var saleCount =
                    DbMapUtils.queryLong(
                        app.database,
                        "SELECT COUNT(*) FROM sales s WHERE s.status='done' AND s.date>=? AND s.date<=? AND " +
                                condition, *params.toTypedArray()
                    )
                var netTotal =
                    DbMapUtils.queryLong(
                        app.database,
                        "SELECT COALESCE(SUM(net_sales),0) FROM sales s WHERE s.status='done' AND s.date>=? AND s.date<=? AND " +
                                condition, *params.toTypedArray()
                    )
                // total and qty are summed from the grouped item rows, that is from line_total,
                // while net comes from the sales rows' net_sales column, so the two figures are
                // computed differently.
                return mapOf(
                    Pair("period", range.toQueryParams()),
                    Pair("customer", customer),
                    Pair("items", items),
                    Pair("total", items.sumOf { row ->
                        DbMapUtils.getLong(
                            "total",
                            row
                        )
                    }),
                    Pair("qty", items.sumOf { row ->
                        DbMapUtils.getLong("qty", row)
                    }),
                    Pair("trx", saleCount),
                    Pair("net", netTotal)
                )
            }

            else -> {
                val request = ctx as RequestContext
                val store = components.syncStore
                val range = request.getDateRange()
                val productId = request.getLongParam("product_id")
                // As in route 12, a missing product_id goes to ApiErrors.throwBadRequest before
                // the product lookup.
                if (productId == null) ApiErrors.throwBadRequest("product_id wajib")
                // The product row is fetched first so that an unknown id yields a 404 rather than
                // an empty breakdown.
                var product =
                    DbMapUtils.queryRow(
                        store.app.database,
                        "SELECT id, code, name, price, image FROM products WHERE id=?",
                        productId
                    )
                        ?: throw ApiException("Barang tidak ditemukan", "NOT_FOUND", 404)
                // Grouping by s.customer_id puts all walk-in sales with a null customer_id into
                // one group; names and categories fall back from the customer row to the values
                // stored on the sale and then to a fixed label.
                var items =
                    store.app.database.query(
                        "SELECT s.customer_id, COALESCE(c.name, s.customer_name, 'Umum') AS name, COALESCE(c.category, s.customer_category, 'Umum') AS category,\n" +
                                "               SUM(i.qty) AS qty, SUM(i.line_total) AS total, COUNT(DISTINCT s.id) AS trx FROM sale_items i JOIN sales s ON s.id=i.sale_id\n" +
                                "               LEFT JOIN customers c ON c.id=s.customer_id WHERE s.status='done' AND s.date>=? AND s.date<=? AND i.product_id=?\n" +
                                "               GROUP BY s.customer_id ORDER BY qty DESC",
                        range.from,
                        range.to,
                        productId
                    )
                // The product row passes through withImageUrl, and qty and total are summed from
                // the per-customer rows that are returned.
                return mapOf(
                    Pair("period", range.toQueryParams()),
                    Pair("product", store.withImageUrl(product)),
                    Pair("items", items),
                    Pair("qty", items.sumOf { row ->
                        DbMapUtils.getLong("qty", row)
                    }),
                    Pair("total", items.sumOf { row ->
                        DbMapUtils.getLong("total", row)
                    })
                )
            }
        }
    }
}
