/*
 * Serves one request endpoint per route index. Each endpoint works on customers, customer
 * categories and deposits, suppliers, the activity log, sales, purchases, receipts, first-time
 * setup, and backup or restore. The router builds one CustomerHandlers per index and calls it with
 * a RequestContext. A read endpoint builds SQL WHERE fragments and a positional argument list in
 * step, then queries container.database. A write endpoint checks its input first, then runs a task
 * object inside container.runInTransaction, and then reloads and returns the changed record.
 */
package app.routes

import app.core.ApiErrors
import app.core.DecimalRounding
import app.core.UsernameValidator
import app.core.DbMapUtils
import app.core.JsonAccess
import app.core.DbMapUtils.getDouble as rowDouble
import app.core.DbMapUtils.getLong as rowLong
import app.core.DbMapUtils.getString as rowString
import app.actions.DataWriteTask
import app.results.ResultFactory
import app.actions.AppInfoRegistry.toEscPosRaster
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.format.DateTimeFormatter
import java.util.Base64

/**
 * The route index is fixed at construction, so one instance always runs the same branch. As a
 * function value, it can be registered directly wherever a (Any?) -> Any? handler is expected.
 */
internal class CustomerHandlers(
    private val container: AppDatabase,
    private val routeIndex: Int
) : (Any?) -> Any? {
    /**
     * Each branch casts the context with as, so a non-RequestContext argument fails with
     * ClassCastException. Any index outside 0 to 28 falls through to the restore branch at the
     * end.
     */
    override operator fun invoke(context: Any?): Any? {
        when (routeIndex) {
            0 -> { val c = context as RequestContext
                // The category name is checked before the transaction opens, so a bad name fails
                // without writing anything. The updated category counts are read after the commit.
                val store = container.ledger; val body = c.jsonBody(); val actor = c.requireUser(); val name = ApiRouter.validateCategoryName(JsonAccess.getTrimmedString(body, "name")); container.runInTransaction(DataWriteTask(store, body, name, actor, 3)); return store.customerCategoryCounts() }
            1 -> { val c = context as RequestContext
                // The name and move_to query parameters are passed to the task as they arrive, and
                // move_to may be null. The counts are re-read after the transaction, so the reply
                // shows the effect of the change.
                val store = container.ledger; val name = c.getParam("name"); val moveTo = c.getParam("move_to"); val actor = c.requireUser(); container.runInTransaction(DataWriteTask(store, name, actor, moveTo)); return store.customerCategoryCounts() }
            2 -> { val c = context as RequestContext
                // Each filter adds one WHERE fragment and pushes its placeholder values in the
                // same order. For example, q=ab adds two "%ab%" arguments, one for name and one
                // for phone. The sort value is only a key into the map from store.secondary, and
                // an unknown or missing key falls back to the "name" entry. Every sales subquery
                // counts only status 'done' sales, while deposit sums all customer_deposits rows.
                val store = container.ledger; val query = c.getParam("q"); val category = c.getParam("category"); val sort = c.getParam("sort"); val where = arrayListOf("c.active=1"); val args = ArrayList<Any?>(); if (!query.isNullOrBlank()) { where.add("(c.name LIKE ? OR c.phone LIKE ?)"); args.add("%$query%"); args.add("%$query%") }; if (!category.isNullOrBlank()) { where.add("c.category=?"); args.add(category) }; @Suppress("UNCHECKED_CAST") val orderMap = store.secondary as Map<String, String>; val orderSql = orderMap[(sort ?: "name")] ?: orderMap["name"]!!; val db = container.database; val sql = "SELECT c.id, c.name, c.category, c.phone, c.address, c.note, c.active, c.created_at, c.is_demo,\n" + "        (SELECT COUNT(*) FROM sales s WHERE s.customer_id=c.id AND s.status='done') AS trx_count,\n" + "        (SELECT COALESCE(SUM(s.net_sales),0) FROM sales s WHERE s.customer_id=c.id AND s.status='done') AS total,\n" + "        (SELECT COALESCE(SUM(s.balance_due),0) FROM sales s WHERE s.customer_id=c.id AND s.status='done') AS balance,\n" + "        (SELECT MAX(s.date) FROM sales s WHERE s.customer_id=c.id AND s.status='done') AS last_date,\n" + "        (SELECT MAX(s.date) FROM sales s WHERE s.customer_id=c.id AND s.status='done') AS last_sale_date,\n" + "        (SELECT MAX(s.created_at) FROM sales s WHERE s.customer_id=c.id AND s.status='done') AS last_sale_at,\n" + "        (SELECT MIN(s.date) FROM sales s WHERE s.customer_id=c.id AND s.status='done') AS first_sale_date,\n" + "        (SELECT COUNT(*) FROM sales s WHERE s.customer_id=c.id AND s.status='done' AND s.balance_due>0) AS open_notes,\n" + "        (SELECT COALESCE(SUM(d.amount),0) FROM customer_deposits d WHERE d.customer_id=c.id) AS deposit\n" + "        FROM customers c WHERE ${where.joinToString(" AND ")} ORDER BY $orderSql"; return mapOf("items" to db.query(sql, *args.toTypedArray())) }
            3 -> { val c = context as RequestContext
                // ensureNotSetUp runs first, so the logo upload is only reached when that check
                // passes.
                container.prefs.ensureNotSetUp(); return container.prefs.uploadStoreLogo(c.request, null) }
            4 -> { val c = context as RequestContext
                return container.ledger.getCustomer(RequestContext.requireId(c)) }
            5 -> { val c = context as RequestContext
                return container.ledger.customerDeposits(RequestContext.requireId(c)) }
            6 -> { val c = context as RequestContext
                // type and method are lower-cased before they are checked, so "Withdraw" is
                // accepted as withdraw. A missing type means topup and a missing method means
                // cash. The owner check for withdraw comes before the amount is read. An amount of
                // 0 or less is rejected, so the task only ever receives a positive amount.
                val store = container.ledger; val id = RequestContext.requireId(c); val body = c.jsonBody(); val actor = c.requireUser(); val at = container.currentTime(); val requestedRawType = JsonAccess.getTrimmedString(body, "type"); val requestedType = (requestedRawType ?: "topup").lowercase(); if (requestedType != "topup" && requestedType != "withdraw") ApiErrors.throwBadRequest("Jenis deposit harus topup atau withdraw"); if (requestedType == "withdraw" && !actor.isOwner()) throw ApiException("Hanya Owner yang boleh menarik deposit", "FORBIDDEN", 403); val amount = JsonAccess.getLong(body, "amount") ?: throw ApiException("Jumlah wajib diisi", "BAD_REQUEST", 400); if (amount <= 0) ApiErrors.throwBadRequest("Jumlah harus lebih dari 0"); val requestedRawMethod = JsonAccess.getTrimmedString(body, "method"); val requestedMethod = (requestedRawMethod ?: "cash").lowercase(); if (requestedMethod != "cash" && requestedMethod != "transfer") ApiErrors.throwBadRequest("Metode harus cash atau transfer"); container.runInTransaction(DepositTask(store, id, requestedType, amount, at, requestedMethod, body, actor)); return store.customerDeposits(id) }
            7 -> { val c = context as RequestContext
                // Both the from and to bounds become millisecond instants. A to date of day D
                // becomes created_at before the start of D+1, so the whole day D is included.
                // LIMIT and OFFSET values are appended after the filter arguments to match their
                // placeholders. The count query reuses only the filter arguments.
                val db = container.database; val where = ArrayList<String>(); val args = ArrayList<Any?>(); c.getLongParam("user_id")?.let { where.add("user_id=?"); args.add(it.toLong()) }; c.getParam("from")?.let { where.add("created_at>=?"); args.add(DateUtils.startOfDayMillis(DateUtils.parseIsoDate(it)!!)) }; c.getParam("to")?.let { where.add("created_at<?"); args.add(DateUtils.startOfDayMillis(DateUtils.parseIsoDate(it)!!.plusDays(1))) }; c.getParam("q")?.let { where.add("(detail LIKE ? OR action LIKE ?)"); args.add("%$it%"); args.add("%$it%") }; c.getParam("action")?.let { where.add("action=?"); args.add(it) }; val whereSql = if (where.isNotEmpty()) "WHERE " + where.joinToString(" AND ") else ""; return mapOf("items" to db.query("SELECT * FROM activity_log $whereSql ORDER BY created_at DESC, id DESC LIMIT ? OFFSET ?", *(args + listOf(RequestContext.getLimit(c, 100), c.getOffset())).toTypedArray()), "total_count" to DbMapUtils.queryLong(db, "SELECT COUNT(*) FROM activity_log $whereSql", *args.toTypedArray())) }
            8 -> { val c = context as RequestContext
                // The customer is loaded before the query runs, so any error from that lookup ends
                // the request first. The date bounds are compared as ISO text against s.date. Each
                // row is copied into a new map so that the raw image column can be swapped for
                // image_url. The totals are summed over the grouped rows.
                val store = container.ledger; val customerId = RequestContext.requireId(c); val from = c.getParam("from"); val to = c.getParam("to"); store.getCustomer(customerId); var extra = ""; val args = arrayListOf<Any?>(customerId); if (from != null) { args.add(DateUtils.parseIsoDate(from).toString()); extra = " AND s.date>=?" }; if (to != null) { extra += " AND s.date<=?"; args.add(DateUtils.parseIsoDate(to).toString()) }; val db = container.database; val rows = db.query("SELECT i.product_id, i.name, SUM(i.qty) AS qty, SUM(i.line_total) AS total, COUNT(DISTINCT s.id) AS trx, MAX(s.date) AS last_date,\n" + "               pr.image AS image FROM sale_items i JOIN sales s ON s.id=i.sale_id LEFT JOIN products pr ON pr.id=i.product_id\n" + "               WHERE s.status='done' AND s.customer_id=?$extra GROUP BY i.product_id, i.name ORDER BY qty DESC, total DESC", *(args.toTypedArray())).map { row -> LinkedHashMap(row).also { mapped -> mapped["image_url"] = AppDatabase.imageUrl(rowString("image", row)); mapped.remove("image") } }; return mapOf("items" to rows, "total" to rows.sumOf { rowLong("total", it) }, "qty" to rows.sumOf { rowLong("qty", it) }) }
            9 -> { val c = context as RequestContext
                // The sales list is reused by building a copy of the request in which customer_id
                // is forced to the path id. That value overrides any customer_id the client sent.
                // The original params map is copied rather than changed, and the current user is
                // carried over so that authorization still applies.
                val store = container.ledger; val id = RequestContext.requireId(c); store.getCustomer(id); val request = c.request; val idText = id.toString(); return container.sales.listSales(RequestContext(container, ApiRequest(request.method, request.path, (if (request.params.isEmpty()) mapOf("customer_id" to idText) else LinkedHashMap(request.params).also { it["customer_id"] = idText }), request.headers, request.body, request.clientIp), c.params).also { it.currentUser = c.currentUser }) }
            10 -> { val c = context as RequestContext
                // Passing null as the id makes saveCustomer act on a new customer, while the next
                // branch passes the path id.
                return container.ledger.saveCustomer(null, c.jsonBody(), c.requireUser()) }
            11 -> { val c = context as RequestContext
                return container.ledger.saveCustomer(RequestContext.requireId(c), c.jsonBody(), c.requireUser()) }
            12 -> { val c = context as RequestContext
                // The full row is read before deleting, so a missing id gives 404 before any
                // transaction starts. The same row is passed to the task as the old state.
                val store = container.ledger; val id = RequestContext.requireId(c); val actor = c.requireUser(); val old = DbMapUtils.queryRow(container.database, "SELECT * FROM customers WHERE id=?", id) ?: throw ApiException("Pelanggan tidak ditemukan", "NOT_FOUND", 404); container.runInTransaction(RecordDeleteTask(store, id, actor, old, 0)); return mapOf("ok" to true) }
            13 -> { val c = context as RequestContext
                // Without q there is no WHERE clause and the argument list stays empty. Balances
                // and totals count only purchases with status 'done'. Names sort
                // case-insensitively.
                val store = container.ledger; val query = c.getParam("q"); val args = ArrayList<Any?>(); var whereSql = ""; if (!query.isNullOrBlank()) { args.add("%$query%"); whereSql = "WHERE s.name LIKE ?" }; val db = container.database; val sql = "SELECT s.id, s.name, s.phone, s.is_demo,\n" + "                   (SELECT COALESCE(SUM(p.balance_due),0) FROM purchases p WHERE p.supplier_id=s.id AND p.status='done') AS balance,\n" + "                   (SELECT COUNT(*) FROM purchases p WHERE p.supplier_id=s.id AND p.status='done') AS trx_count,\n" + "                   (SELECT COALESCE(SUM(p.grand_total),0) FROM purchases p WHERE p.supplier_id=s.id AND p.status='done') AS total\n" + "                   FROM suppliers s $whereSql ORDER BY s.name COLLATE NOCASE"; return mapOf("items" to db.query(sql, *(args.toTypedArray()))) }
            14 -> { val c = context as RequestContext
                // The supplier row is read before any write, so an unknown id gives 404 before the
                // transaction starts.
                val store = container.ledger; val id = RequestContext.requireId(c); val body = c.jsonBody(); val actor = c.requireUser(); val supplier = DbMapUtils.queryRow(container.database, "SELECT * FROM suppliers WHERE id=?", id) ?: throw ApiException("Supplier tidak ditemukan", "NOT_FOUND", 404)
                // If the body has the phone key, its trimmed value is used, and a null value
                // becomes an empty string, which clears the phone. Without the key the stored
                // phone is kept. Either way the result is cut to 30 characters.
                val phone = (if (body.containsKey("phone")) JsonAccess.getTrimmedString(body, "phone") else rowString("phone", supplier))?.trim()?.take(30) ?: ""
                // The reply uses the name from the row read before the update, along with the new
                // phone.
                container.runInTransaction(SupplierPhoneTask(store, phone, id, actor, supplier)); return mapOf("ok" to true, "id" to id, "name" to rowString("name", supplier), "phone" to phone) }
            15 -> { val c = context as RequestContext
                // The name must be non-empty and the password at least 4 characters long after
                // trimming. The transaction result is cast to Long and used as the new user's id,
                // which must then resolve to an active user. The license sync is started before
                // the reply is built, so the license info in the reply is read after it.
                val store = container.prefs; val body = c.jsonBody(); store.ensureNotSetUp(); val name = JsonAccess.getTrimmedString(body, "name")?.takeIf { it.isNotEmpty() } ?: throw ApiException("Nama pemilik wajib diisi", "BAD_REQUEST", 400); val username = UsernameValidator.validateUsername(JsonAccess.getTrimmedString(body, "username")); val password = JsonAccess.getTrimmedString(body, "password"); if (password == null || password.length < 4) ApiErrors.throwBadRequest("Password minimal 4 karakter"); val app = container; val userId = app.runInTransaction(UserSaveTask(store, username, name, password, 0)) as Long; LicenseManager.syncPeriodically(app.scheduler, true); val user = app.sessions.findActiveUser(userId)!!; return mapOf("ok" to true, "user" to user.toMap(), "license" to app.scheduler.getLicenseInfo()) }
            16 -> { val c = context as RequestContext
                return container.sales.createSale(c.jsonBody(), c.requireUser(), container.currentTime(), false) }
            17 -> { val c = context as RequestContext
                return container.sales.listSales(c) }
            18 -> { val c = context as RequestContext
                // The timestamp uses the pattern yyyyMMdd-HHmm in the file name. The size logged
                // uses integer division, so a 2047-byte backup is recorded as 1 KB. The event is
                // recorded before the response is returned.
                val store = container.backups; val actor = c.requireUser(); val body = store.buildBackupJson(); val dt = DateUtils.epochMillisToLocalDateTime(container.currentTime()).format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmm")); val fileName = "kasir-sr12-backup-$dt.json"; container.recordEvent(actor, "backup", "Unduh backup ($fileName, ${body.size / 1024} KB)"); return HttpResponse(200, ResultFactory.JSON_TYPE, body, mapOf("Content-Disposition" to "attachment; filename=\"$fileName\"")) }
            19 -> { val c = context as RequestContext
                return container.sales.loadSale(RequestContext.requireId(c)) }
            20 -> { val c = context as RequestContext
                // Whitespace-only reasons are rejected before the transaction opens. The sale is
                // reloaded afterwards so the reply shows its cancelled state.
                val store = container.sales; val id = RequestContext.requireId(c); val rawReason = JsonAccess.getTrimmedString(c.jsonBody(), "reason"); val actor = c.requireUser(); val reason = rawReason.orEmpty().trim().takeIf { it.isNotEmpty() } ?: throw ApiException("Alasan pembatalan wajib diisi", "BAD_REQUEST", 400); container.runInTransaction(StoreTask(store, id, actor, reason)); return store.loadSale(id) }
            // The logo is printed unless the receipt_show_logo setting is "0", and only when the
            // named file exists. A receipt width of 42 or more gives a 288-pixel logo, and
            // otherwise, including the default width of 32, the logo is 200 pixels. A raster
            // failure skips the logo. Each line sets alignment from align, and bold lines switch
            // bold on and off around the text. Only a first line that is both bold and centred
            // gets the extra size command, which is reset afterwards. Characters outside printable
            // ASCII are mapped to close ASCII forms, and anything unmapped becomes '?'.
            21 -> { val c = context as RequestContext
                // Renders the receipt as ESC/POS printer bytes and returns them base64-encoded
                val store = container.products; val receipt = store.buildReceipt(RequestContext.requireId(c)); val out = ByteArrayOutputStream(); ProductContext.writeBytes(out, 27, 64); ProductContext.writeBytes(out, 27, 116, 0); val app = store.app; val showLogo = app.getSetting("receipt_show_logo") != "0"; val logoName = if (showLogo) app.getSetting("store_logo").orEmpty() else ""; val logoFile = if (logoName.isNotEmpty()) File(app.getImagesDir(), logoName).takeIf { it.exists() } else null; if (logoFile != null) { val width = (receipt["width"] as? Number)?.toInt() ?: 32; val logoPx = if (width >= 42) 288 else 200; val logoBin = runCatching { toEscPosRaster(logoFile, logoPx) }.getOrNull(); if (logoBin != null && logoBin.isNotEmpty()) { ProductContext.writeBytes(out, 27, 97, 1); out.write(logoBin); out.write('\n'.code) } }; @Suppress("UNCHECKED_CAST") val lines = receipt["lines"] as List<Map<String, String>>; var firstLine = true; lines.forEach { line -> val center = line["align"] == "center"; ProductContext.writeBytes(out, 27, 97, if (center) 1 else 0); val bold = line["style"] == "bold"; if (bold) ProductContext.writeBytes(out, 27, 69, 1); if (firstLine && bold && center) ProductContext.writeBytes(out, 29, 33, 1); val text = (line["text"] ?: "").map { ch -> when { ch.code in 32..126 -> ch; ch == '×' -> 'x'; ch == '–' || ch == '—' || ch == '−' -> '-'; ch == '’' || ch == '‘' -> '\''; ch == '“' || ch == '”' -> '"'; ch in "áàâä" -> 'a'; ch in "éèêë" -> 'e'; ch in "íìîï" -> 'i'; ch in "óòôö" -> 'o'; ch in "úùûü" -> 'u'; else -> '?' } }.joinToString(""); out.write(text.toByteArray(Charsets.US_ASCII)); out.write('\n'.code); if (firstLine && bold && center) ProductContext.writeBytes(out, 29, 33, 0); if (bold) ProductContext.writeBytes(out, 27, 69, 0); firstLine = false }; ProductContext.writeBytes(out, 27, 97, 0); ProductContext.writeBytes(out, 27, 100, 4); return mapOf("data" to Base64.getEncoder().encodeToString(out.toByteArray()), "width" to receipt["width"], "no" to receipt["no"]) }
            // This returns the receipt model itself, the same one the branch above turns into
            // printer bytes.
            22 -> { val c = context as RequestContext
                return container.products.buildReceipt(RequestContext.requireId(c)) }
            23 -> { val c = context as RequestContext
                // The needle is trimmed and lower-cased once, and it is also passed to the default
                // comparator below.
                val query = c.getParam("q"); val filter = c.getParam("filter"); val app = container; var items: List<LinkedHashMap<String, Any?>> = app.products.listActiveProducts(); val needle = query?.trim()?.lowercase() ?: ""
                // Name and code match as substrings, but the barcode must equal the whole needle.
                if (needle.isNotEmpty()) { items = items.filter { item -> (item["name"] as String).lowercase().contains(needle) || ((item["code"] as String?) ?: "").lowercase().contains(needle) || ((item["barcode"] as String?) ?: "").lowercase() == needle } }
                // The order filter keeps only products flagged "order" whose suggest value is
                // above zero.
                if (filter == "order") { items = items.filter { item -> item["flag"] == "order" && (item["suggest"] as Long) > 0L } }
                // For each product, only the purchase line with the highest id among done
                // purchases is kept, so later rows never overwrite an older one.
                val lastPurchases = HashMap<Long, Map<String, Any?>>(); for (row in app.database.query("SELECT i.product_id, i.price, i.disc_pct, i.unit_cost, p.date FROM purchase_items i JOIN purchases p ON p.id=i.purchase_id\n" + "               WHERE p.status='done' AND i.id IN (SELECT MAX(i2.id) FROM purchase_items i2 JOIN purchases p2 ON p2.id=i2.purchase_id\n" + "               WHERE p2.status='done' GROUP BY i2.product_id)")) { lastPurchases[rowLong("product_id", row)] = row }
                // When a product has a last purchase, default_price is that price and price_source
                // is "last". Otherwise default_price is the product's own price and price_source
                // is "master". The item maps are changed in place.
                val priced = items.map { item -> val last = lastPurchases[item["id"] as Long]; item["last_price"] = last?.let { rowLong("price", it) }; item["last_disc_pct"] = last?.let { rowDouble("disc_pct", it) }; item["last_unit_cost"] = last?.let { DecimalRounding.round(rowDouble("unit_cost", it)) }; item["last_date"] = last?.let { rowString("date", it) }; item["default_price"] = if (last != null) rowLong("price", last) else item["price"] as Long; item["price_source"] = if (last != null) "last" else "master"; item }
                // The order filter and the default view use different comparator chains, and only
                // the default chain receives the search needle.
                val comparator = if (filter == "order") ProductComparators(4, RowSorter(8)) else ProductComparators(5, ProductComparators(3, needle))
                // Each setting falls back to its shown default: 7 for order_days and
                // doi_threshold, and 30 for overstock_days.
                return mapOf("items" to priced.sortedWith(comparator), "order_days" to app.getDoubleSetting("order_days", 7.0), "doi_threshold" to app.getDoubleSetting("doi_threshold", 7.0), "overstock_days" to app.getDoubleSetting("overstock_days", 30.0)) }
            24 -> { val c = context as RequestContext
                return container.purchases.create(c.jsonBody(), c.requireUser(), container.currentTime(), false) }
            // The purchase report is built in a separate method.
            25 -> { return loadPurchaseReport(context) }
            26 -> { val c = context as RequestContext
                return container.purchases.getPurchase(RequestContext.requireId(c)) }
            27 -> { val c = context as RequestContext
                return container.prefs.completeSetup(c.jsonBody()) }
            28 -> { val c = context as RequestContext
                // The same whitespace rule as the sale cancellation applies, but here the reason
                // is passed to the task before the actor. The purchase is reloaded after the
                // commit.
                val store = container.purchases; val id = RequestContext.requireId(c); val rawReason = JsonAccess.getTrimmedString(c.jsonBody(), "reason"); val actor = c.requireUser(); val reason = rawReason.orEmpty().trim().takeIf { it.isNotEmpty() } ?: throw ApiException("Alasan pembatalan wajib diisi", "BAD_REQUEST", 400); container.runInTransaction(StoreTask(store, id, reason, actor)); return store.getPurchase(id) }
            else -> { val c = context as RequestContext
                // Before setup is done, restore needs no login and runs as CurrentUser.SYSTEM when
                // there is no user. After setup, only a logged-in owner may restore.
                val store = container.backups; if (container.isSetupDone()) { val actor = c.currentUser ?: throw ApiException("Silakan login dulu", "UNAUTHORIZED", 401); if (!actor.isOwner()) throw ApiException("Hanya Owner yang boleh memulihkan data", "FORBIDDEN", 403) }; return store.restoreBackup(c.request.body, c.currentUser ?: CurrentUser.SYSTEM) }
        }
    }

    /**
     * Builds the purchase list, its total count and a summary, all sharing the same filter
     * fragments and argument list.
     */
    private fun loadPurchaseReport(context: Any?): Any? {
        val c = context as RequestContext
        val store = container.purchases
        val where = ArrayList<String>()
        val args = ArrayList<Any?>()
        // The from and to dates are parsed and stored as ISO text, so they are compared as strings
        // against p.date.
        c.getParam("from")?.let { where.add("p.date>=?"); args.add(DateUtils.parseIsoDate(it).toString()) }
        c.getParam("to")?.let { where.add("p.date<=?"); args.add(DateUtils.parseIsoDate(it).toString()) }
        // One search term fills three placeholders, so it is added to the arguments three times in
        // the same order.
        c.getParam("q")?.let { q -> where.add("(p.no LIKE ? OR p.supplier_name LIKE ? OR p.note LIKE ?)"); repeat(3) { args.add("%$q%") } }
        c.getParam("method")?.let { where.add("p.method=?"); args.add(it) }
        c.getParam("status")?.let { where.add("p.status=?"); args.add(it) }
        // supplier_id filters by id only, unlike q, which also matches against the supplier_name
        // text.
        c.getLongParam("supplier_id")?.let { where.add("p.supplier_id=?"); args.add(it.toLong()) }
        // With no filters the list and count queries run unfiltered.
        val whereSql = if (where.isEmpty()) "" else "WHERE ${where.joinToString(" AND ")}"
        val db = container.database
        // The summary always adds status='done' on top of any filters. With status=void, for
        // example, the list shows void purchases while the summary counts none.
        val doneWhere = if (where.isEmpty()) "WHERE p.status='done'" else "$whereSql AND p.status='done'"
        // The LIMIT and OFFSET values, with 50 passed to getLimit, come after the filter
        // arguments. The count and summary queries get only the filter arguments.
        return mapOf(
            "items" to db.query("SELECT p.id, p.no, p.date, p.created_at, p.supplier_id, p.supplier_name, p.method, p.grand_total, p.paid_amount,\n" +
                "               p.balance_due, p.status, p.user_name, p.is_demo, (SELECT COUNT(*) FROM purchase_items i WHERE i.purchase_id=p.id) AS item_count,\n" +
                "               (SELECT COALESCE(SUM(qty),0) FROM purchase_items i WHERE i.purchase_id=p.id) AS qty_total\n" +
                "               FROM purchases p $whereSql ORDER BY p.created_at DESC, p.id DESC LIMIT ? OFFSET ?",
                *(args + listOf(RequestContext.getLimit(c, 50), c.getOffset())).toTypedArray()
            ),
            "total_count" to DbMapUtils.queryLong(db, "SELECT COUNT(*) FROM purchases p $whereSql", *(args.toTypedArray())),
            "sum" to DbMapUtils.queryRow(db, "SELECT COUNT(*) AS count, COALESCE(SUM(p.grand_total),0) AS grand_total FROM purchases p $doneWhere", *(args.toTypedArray()))!!.let { mapOf("count" to rowLong("count", it), "grand_total" to rowLong("grand_total", it)) }
        )
    }
}
