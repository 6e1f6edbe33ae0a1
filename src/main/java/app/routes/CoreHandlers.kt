/*
 * Serves the core API routes. The router builds one CoreHandlers instance per route, and invoke
 * dispatches on routeIndex. Each branch reads what it needs from the RequestContext and either
 * queries the database directly or hands the work to the container's stores and tasks. Writes go
 * through container.runInTransaction, usually followed by recordEvent once the transaction is
 * done. Answers are plain maps for JSON, or an HttpResponse carrying an xlsx workbook that xlsx
 * builds with SpreadsheetReader. signIn sits in the companion so that it can be called without a
 * handler instance.
 */
package app.routes

import app.actions.BackgroundAction
import app.actions.DemoTask
import app.core.ApiErrors
import app.core.DbMapUtils
import app.core.DecimalRounding
import app.core.JsonAccess
import app.core.SpreadsheetReader
import app.core.StockMoveTypes
import app.core.UsernameValidator
import app.core.DbMapUtils.getLong as rowLong
import app.core.DbMapUtils.getString as rowString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Each instance serves one route chosen by routeIndex (see ApiRouter's route table). The context
 * must be a RequestContext.
 */
internal class CoreHandlers(
    private val container: AppDatabase,
    private val routeIndex: Int
) : (Any?) -> Any? {
    /**
     * Only the branches that read the request cast context, so branches 5, 8, 9, 23, 26, 27 and 28
     * accept any value, including null.
     */
    override operator fun invoke(context: Any?): Any? {
        when (routeIndex) {
            0 -> { val c = context as RequestContext
                // What the page needs before sign-in; user is the signed-in user when a valid token came along.
                val app = container; return mapOf("setup_done" to app.isSetupDone(), "store" to app.prefs.getStoreProfile(), "license" to app.scheduler.getLicenseInfo(), "version" to app.storage.versionName, "user" to c.currentUser?.toMap()) }
            1 -> { val c = context as RequestContext
                // The filter parameter is passed through unchanged, and a missing one arrives as
                // null.
                return container.purchases.stockReport(c.getDateRange(), c.getParam("filter")) }
            2 -> { val c = context as RequestContext
                return signIn(container, c.jsonBody()) }
            3 -> { val c = context as RequestContext
                // The stock-mutation report as a one-sheet workbook, one row per listed product and a total row.
                val report = container.purchases.stockReport(c.getDateRange(), c.getParam("filter")); @Suppress("UNCHECKED_CAST") val items = report["items"] as List<Map<String, Any?>>; @Suppress("UNCHECKED_CAST") val period = report["period"] as Map<String, Any?>; @Suppress("UNCHECKED_CAST") val total = report["total"] as Map<String, Any?>
                // The first row holds the column headers and the last row holds the totals. The
                // total row leaves code, category and average cost empty, because a sum of those
                // columns would mean nothing.
                val rows = ArrayList<List<Any?>>(); rows.add(listOf("Kode", "Nama Barang", "Kategori", "Stok Awal", "Masuk", "Keluar", "Stok Akhir", "HPP", "Nilai Akhir")); items.forEach { rows.add(listOf(it["code"], it["name"], it["category"], it["open"], it["in"], it["out"], it["close"], it["avg_cost"], it["close_value"])) }; rows.add(listOf(null, "TOTAL", null, total["open"], total["in"], total["out"], total["close"], null, total["close_value"]))
                // The download name takes the period bounds from the report, so a request for one
                // month yields a file named with its first and last day.
                return xlsx("Mutasi Stok", rows, "mutasi-stok-${period["from"]}-${period["to"]}.xlsx") }
            4 -> { val c = context as RequestContext
                // One product's moves over the period, oldest first, each with the stock after it; the opening
                // stock is the current stock less every move dated from the period's start.
                val productId = c.getLongParam("product_id"); if (productId == null) ApiErrors.throwBadRequest("product_id wajib"); val range = c.getDateRange(); val db = container.database
                // The product is loaded before any move query, so an unknown id answers 404 rather
                // than an empty history.
                val product = DbMapUtils.queryRow(db, "SELECT id, code, name, stock, avg_cost FROM products WHERE id=?", productId) ?: throw ApiException("Barang tidak ditemukan", "NOT_FOUND", 404)
                // The subtraction covers every move from the period start, including moves after
                // its end, so the result is the stock at the start of the period. For example,
                // with a stock of 50, moves of +30 and −10 inside the period and +5 after it, open
                // is 50 − 25 = 25.
                val open = rowLong("stock", product) - DbMapUtils.queryLong(db, "SELECT COALESCE(SUM(qty),0) FROM stock_moves WHERE product_id=? AND date>=?", productId, range.getFrom()); var running = open
                // Rows come back ordered by date, then created_at, then id, so that the running
                // total follows posting order. Continuing the example, running goes 25 → 55 → 45,
                // and 45 is the current stock less the +5 that falls after the period.
                val items = db.query("SELECT * FROM stock_moves WHERE product_id=? AND date>=? AND date<=? ORDER BY date, created_at, id", productId, range.getFrom(), range.getTo()).map { row -> running += rowLong("qty", row); LinkedHashMap(row).also { it["label"] = StockMoveTypes.label(rowString("type", row)); it["stock"] = running } }
                // "in" adds only positive quantities and "out" adds the size of the negative ones,
                // so in our example in = 30 and out = 10. close is the last running value, or open
                // when the period has no moves.
                return mapOf("product" to product, "period" to range.toQueryParams(), "open" to open, "in" to items.sumOf { maxOf(0L, rowLong("qty", it)) }, "out" to items.sumOf { maxOf(0L, -rowLong("qty", it)) }, "close" to running, "items" to items) }
            // The import template has a header row and one sample row. Its code and barcode cells
            // are left empty.
            5 -> { return xlsx("Produk", listOf(listOf("Kode", "Barcode", "Nama Barang", "Kategori", "Harga Jual", "Harga Modal", "Stok Awal (barang baru)"), listOf(null, null, "CONTOH Kopi Bubuk 200g", "Minuman", 15000, 11000, 10)), "template-import-produk.xlsx") }
            6 -> { val c = context as RequestContext
                // This is a preview: the shown code starts no transaction here. counts maps each
                // row status to how many rows have it.
                val rows = ProductImporter(container).parse(c.request.body) as List<ProductRow>; return mapOf("items" to rows.map { productRowMap(it) }, "counts" to rows.groupingBy { it.status }.eachCount()) }
            7 -> { val c = context as RequestContext
                // Only new and changed rows go to the task, which inserts every row that is not an update.
                val actor = c.requireUser(); val importer = ProductImporter(container); val rows = ArrayList((importer.parse(c.request.body) as List<ProductRow>).filter { it.status == "new" || it.status == "update" }); val updated = Ref.IntRef(); val inserted = Ref.IntRef()
                // The task fills the two IntRef counters while the transaction runs. They are read
                // only afterwards, for the event text and for the answer.
                container.runInTransaction(ProductImportTask(rows, container.currentTime(), importer, updated, actor, inserted)); container.recordEvent(actor, "import_produk", "Import produk (${inserted.element} baru, ${updated.element} diubah)"); return mapOf("ok" to true, "inserted" to inserted.element, "updated" to updated.element) }
            8 -> { return container.inventoryStore.getStockStatus() }
            9 -> { val rows = ArrayList<List<Any?>>(); rows.add(listOf("Kode", "Barcode", "Nama Barang", "Kategori", "Harga Jual", "Harga Modal", "Stok Awal"))
                // Every active product is listed with its stock cell left empty: rows left empty are skipped on upload.
                container.database.query("SELECT p.code, p.barcode, p.name, c.name AS category, p.price, p.avg_cost FROM products p LEFT JOIN categories c ON c.id=p.category_id WHERE p.active=1 ORDER BY p.name COLLATE NOCASE").forEach { rows.add(listOf(it["code"], it["barcode"], it["name"], it["category"], it["price"], DecimalRounding.round(DbMapUtils.getDouble("avg_cost", it)), null)) }
                return xlsx("Stok Awal", rows, "template-stok-awal.xlsx") }
            10 -> { val c = context as RequestContext
                // This preview is grouped by action rather than by status, and it also returns the
                // current stock status alongside the rows.
                val rows = container.inventoryStore.parseRows(c.request.body) as List<StockRow>; return mapOf("items" to rows.map { stockRowMap(it) }, "counts" to rows.groupingBy { it.action }.eachCount(), "status" to container.inventoryStore.getStockStatus()) }
            11 -> { val c = context as RequestContext
                // The automatic backup is made before the reset transaction starts, and its name
                // is returned so that the caller can find it.
                val actor = c.requireUser(); val backup = container.backups.createAutoBackup("reset"); container.runInTransaction(BackgroundAction(container.prefs, actor, backup, 3)); return mapOf("ok" to true, "auto_backup" to backup.name) }
            12 -> { val c = context as RequestContext
                // Only rows that update or add a product are applied; the task refuses a second run with 409.
                val actor = c.requireUser(); val importer = container.inventoryStore; val rows = ArrayList((importer.parseRows(c.request.body) as List<StockRow>).filter { it.action == "update" || it.action == "new" }); val updated = Ref.IntRef(); val inserted = Ref.IntRef()
                // The stored upload name comes from the "name" query parameter, or
                // "stok-awal.xlsx" when that parameter is missing.
                container.runInTransaction(StockInitTask(importer, rows, ArrayList<Any?>(), container.currentTime(), actor, updated, inserted, c.getParam("name") ?: "stok-awal.xlsx")); container.recordEvent(actor, "stok_awal", "Upload stok awal (${inserted.element} baru, ${updated.element} diubah)"); return mapOf("ok" to true, "inserted" to inserted.element, "updated" to updated.element, "status" to importer.getStockStatus()) }
            13 -> { val c = context as RequestContext
                // Undo needs both a non-empty stored undo record and a positive stock_initial_at.
                // If either is missing, the request answers 400 before any parsing happens.
                val actor = c.requireUser(); val importer = container.inventoryStore; val undo = container.getSetting("stock_initial_undo"); if (undo.isNullOrEmpty() || container.getLongSetting("stock_initial_at", 0L) <= 0L) ApiErrors.throwBadRequest("Belum ada upload stok awal")
                // The undo setting is read as a JSON array, and each element is used as an object
                // describing one row for the sync task to revert.
                val rows = ArrayList((Json.parseToJsonElement(undo!!) as JsonArray).map { it as JsonObject }); val deleted = Ref.IntRef(); val deactivated = Ref.IntRef(); val updated = Ref.IntRef()
                container.runInTransaction(ProductSyncTask(rows, importer, deleted, actor, container.currentTime(), deactivated, updated)); container.recordEvent(actor, "stok_awal", "Hapus upload stok awal"); return mapOf("ok" to true, "deleted" to deleted.element, "deactivated" to deactivated.element, "updated" to updated.element) }
            14 -> { val c = context as RequestContext
                // A session is deleted only when a token is present. Without one, logout still
                // answers ok.
                val token = ApiRouter.extractToken(c.request); if (token != null) container.runInTransaction(DeleteSessionTask(container.sessions, token, 0)); return mapOf("ok" to true) }
            15 -> { val c = context as RequestContext
                return container.ledger.buildReceivablePaymentReport(c.getDateRange(), c.getLongParam("customer_id")) }
            16 -> { val c = context as RequestContext
                return container.ledger.buildPayablePaymentReport(c.getDateRange(), c.getLongParam("supplier_id")) }
            17 -> { val c = context as RequestContext
                return container.ledger.buildExpenseReport(c.getDateRange(), c.getLongParam("category_id")) }
            18 -> { val c = context as RequestContext
                return container.prefs.listSettings(c.requireUser()) }
            19 -> { val c = context as RequestContext
                // Only the editable keys are taken, and a non-owner only the ones shared with non-owners. Yes/no
                // keys are stored as "1" or "0"; number keys must read as a number. Checks run before any write.
                val prefs = container.prefs; val actor = c.requireUser(); @Suppress("UNCHECKED_CAST") val editable = prefs.editableKeys as Set<String>; @Suppress("UNCHECKED_CAST") val shared = prefs.sharedKeys as Set<String>; @Suppress("UNCHECKED_CAST") val yesNo = prefs.booleanKeys as Set<String>; @Suppress("UNCHECKED_CAST") val numbers = prefs.numberKeys as Set<String>
                val changes = LinkedHashMap<String, String>(); val body = c.jsonBody()
                // An unknown key is refused with 400 before the owner check runs. An unknown key
                // therefore answers 400 rather than 403, even for a non-owner.
                for (key in body.keys) { if (key !in editable) ApiErrors.throwBadRequest("Pengaturan '$key' tidak dikenal"); if (!actor.isOwner() && key !in shared) throw ApiException("Hanya Owner yang boleh mengubah pengaturan ini", "FORBIDDEN", 403); val value = JsonAccess.getPrimitiveString(body, key) ?: ""
                    // For yes/no keys, " true " and "1" store "1", while an empty or missing value
                    // is refused. For number keys, "1,5" passes the check because the comma is
                    // read as a decimal point, but the trimmed text "1,5" is what gets stored. Any
                    // other key keeps its value untrimmed.
                    changes[key] = when { key in yesNo -> when (value.trim()) { "true", "1" -> "1"; "false", "0" -> "0"; else -> throw ApiException("Pengaturan '$key' harus ya/tidak", "BAD_REQUEST", 400) }; key in numbers -> value.trim().takeIf { it.replace(',', '.').toDoubleOrNull() != null } ?: throw ApiException("Pengaturan '$key' harus angka", "BAD_REQUEST", 400); else -> value } }
                // When the body has no keys, nothing is written and no event is recorded, but the
                // current settings are still returned.
                if (changes.isNotEmpty()) { container.runInTransaction(DemoTask(1, changes, prefs)); container.recordEvent(actor, "pengaturan", "Ubah pengaturan (${changes.keys.joinToString()})") }; return prefs.listSettings(actor) }
            20 -> { val c = context as RequestContext
                return container.prefs.uploadStoreLogo(c.request, c.requireUser()) }
            21 -> { val c = context as RequestContext
                // The setting is cleared before the file is touched. The file is deleted only when
                // the stored name passes isSafeFileName, and File.delete just returns false when
                // the file is missing.
                val actor = c.requireUser(); val logo = container.getSetting("store_logo"); container.saveSetting("store_logo", ""); if (!logo.isNullOrBlank() && ApiRouter.isSafeFileName(logo)) File(container.getImagesDir(), logo).delete(); container.recordEvent(actor, "pengaturan", "Hapus logo toko"); return mapOf("ok" to true, "logo_url" to null) }
            22 -> { val c = context as RequestContext
                // The old password is checked against the stored hash; the new one needs 4 characters after trimming.
                val actor = c.requireUser(); val body = c.jsonBody(); val row = DbMapUtils.queryRow(container.database, "SELECT pass_hash FROM users WHERE id=?", actor.userId) ?: throw ApiException("Pengguna tidak ditemukan", "NOT_FOUND", 404)
                // A missing old password is checked as an empty string, and a missing hash is also
                // treated as an empty string.
                if (!PinHasher.verifyPin(JsonAccess.getTrimmedString(body, "old_password") ?: "", rowString("pass_hash", row) ?: "")) ApiErrors.throwBadRequest("Password lama salah"); val password = JsonAccess.getTrimmedString(body, "new_password"); if (password == null || password.length < 4) ApiErrors.throwBadRequest("Password minimal 4 karakter")
                // The event is recorded only after the password transaction completes.
                container.runInTransaction(BackgroundAction(container.sessions, password, actor, 4)); container.recordEvent(actor, "password", "Ganti password sendiri"); return mapOf("ok" to true) }
            23 -> { return mapOf("items" to container.database.query("SELECT id, username, name, role, active, created_at FROM users ORDER BY id")) }
            24 -> { val c = context as RequestContext
                // The name must be non-empty, and the username must pass UsernameValidator, before
                // the password is checked. The first failing check decides the error.
                val actor = c.requireUser(); val body = c.jsonBody(); val name = JsonAccess.getTrimmedString(body, "name")?.takeIf { it.isNotEmpty() } ?: throw ApiException("Nama wajib diisi", "BAD_REQUEST", 400); val username = UsernameValidator.validateUsername(JsonAccess.getTrimmedString(body, "username")); val password = JsonAccess.getTrimmedString(body, "password"); if (password == null || password.length < 4) ApiErrors.throwBadRequest("Password minimal 4 karakter")
                // The transaction result is the new user's id. The user is read back with
                // findActiveUser, so "user" is null if that lookup finds nothing.
                val id = container.runInTransaction(UserSaveTask(container.prefs, username, name, password, 1)) as Long; container.recordEvent(actor, "pengguna", "Tambah pengguna $username"); return mapOf("ok" to true, "user" to container.sessions.findActiveUser(id)?.toMap()) }
            25 -> { val c = context as RequestContext
                // Fields left out of the body keep their stored values.
                val actor = c.requireUser(); val id = RequestContext.requireId(c); val body = c.jsonBody(); val row = DbMapUtils.queryRow(container.database, "SELECT * FROM users WHERE id=?", id) ?: throw ApiException("Pengguna tidak ditemukan", "NOT_FOUND", 404)
                // Name and username fall back to the stored row when they are absent from the
                // body. active falls back to stored active == 1, so a stored value of 0 stays
                // inactive.
                val name = (JsonAccess.getTrimmedString(body, "name") ?: rowString("name", row))?.takeIf { it.isNotEmpty() } ?: throw ApiException("Nama wajib diisi", "BAD_REQUEST", 400); val username = UsernameValidator.validateUsername(JsonAccess.getTrimmedString(body, "username") ?: rowString("username", row)); val active = JsonAccess.getBoolean(body, "active") ?: (rowLong("active", row) == 1L)
                // The event text gains " (nonaktif)" when the user is saved as inactive.
                container.runInTransaction(AdminTask(container.prefs, username, id, name, active, 0)); container.recordEvent(actor, "pengguna", "Ubah pengguna $username" + (if (active) "" else " (nonaktif)")); return mapOf("ok" to true) }
            26 -> { return container.scheduler.getLicenseInfo() }
            27 -> { // A forced sync run here, so that the server's refusal or an unreachable server is answered.
                // The answer is the license info as it stands after registerDevice returns.
                container.scheduler.registerDevice(4000, 7000); return container.scheduler.getLicenseInfo() }
            28 -> { val license = container.scheduler
                // The device code is sent with the check, and the server's reply goes through
                // toPlainMap before it is returned.
                return LicenseManager.toPlainMap(license.request("POST", "/api/license/check", mapOf("device_code" to license.getDeviceCode()), 4000, 10000)) }
            else -> { val c = context as RequestContext
                // This branch handles every routeIndex not matched above. An empty or missing
                // coupon code answers 400, and no server request is made.
                val license = container.scheduler; val code = JsonAccess.getTrimmedString(c.jsonBody(), "code")?.takeIf { it.isNotEmpty() } ?: throw ApiException("Kode kupon wajib diisi", "BAD_REQUEST", 400)
                return LicenseManager.toPlainMap(license.request("POST", "/api/license/coupon", mapOf("device_code" to license.getDeviceCode(), "code" to code), 4000, 10000)) }
        }
    }

    /** A workbook download; the router passes an HttpResponse through as it is. */
    private fun xlsx(sheetName: String, rows: List<List<Any?>>, fileName: String): HttpResponse =
        HttpResponse(200, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", SpreadsheetReader.writeWorkbook(sheetName, rows), mapOf("Content-Disposition" to "attachment; filename=\"$fileName\""))

    /**
     * A linked map keeps the key order of each preview row in the JSON. oldName and oldStock sit
     * next to the incoming values so that a changed row can show both.
     */
    private fun productRowMap(r: ProductRow): Map<String, Any?> = linkedMapOf("row" to r.rowNumber, "code" to r.code, "barcode" to r.barcode, "name" to r.name, "category" to r.categoryName, "price" to r.price, "cost" to r.avgCost, "stock" to r.stock, "product_id" to r.productId, "status" to r.status, "note" to r.note, "error" to r.error, "changes" to r.changes, "old_name" to r.oldName, "old_stock" to r.oldStock)

    /**
     * This mirrors productRowMap for stock rows. The row's id is sent as product_id, and the
     * product's current values are sent beside the uploaded ones.
     */
    private fun stockRowMap(r: StockRow): Map<String, Any?> = linkedMapOf("row" to r.rowNumber, "code" to r.code, "barcode" to r.barcode, "name" to r.name, "category" to r.categoryName, "price" to r.price, "cost" to r.avgCost, "stock" to r.stock, "product_id" to r.id, "action" to r.action, "message" to r.message, "current_name" to r.currentName, "current_stock" to r.currentStock, "current_price" to r.currentPrice, "current_cost" to r.currentCost)

    /**
     * Because signIn lives in the companion, it runs without an instance, which matters since an
     * instance is bound to a single routeIndex.
     */
    companion object {
        /**
         * The sign-in POST /login serves (branch 2): an active user's username and password, checked
         * with PinHasher, open a session whose token is made as SetupService.completeSetup makes one,
         * and the answer has completeSetup's shape.
         */
        fun signIn(app: AppDatabase, body: JsonObject): Map<String, Any?> {
            // A missing username is looked up as an empty string. Inactive users are filtered out
            // by the query itself.
            val row = DbMapUtils.queryRow(app.database, "SELECT * FROM users WHERE username=? AND active=1", JsonAccess.getTrimmedString(body, "username") ?: "")
            // An unknown user and a wrong password give the same 401, so the answer does not
            // reveal which of the two failed.
            if (row == null || !PinHasher.verifyPin(JsonAccess.getTrimmedString(body, "password") ?: "", rowString("pass_hash", row) ?: "")) throw ApiException("Username atau password salah", "UNAUTHORIZED", 401)
            // The token is the hex text of 24 bytes drawn from PinHasher.random.
            val sessions = app.sessions; val user = sessions.userFromRow(row); val tokenBytes = ByteArray(24); PinHasher.random.nextBytes(tokenBytes); val token = PinHasher.toHex(tokenBytes)
            // The session row is written in its own transaction before the login event. The token
            // is returned only after both steps succeed.
            app.runInTransaction(SessionCreateTask(sessions, token, user.userId, app.currentTime())); app.recordEvent(user, "login", "Login")
            return mapOf("ok" to true, "token" to token, "user" to user.toMap())
        }
    }
}
