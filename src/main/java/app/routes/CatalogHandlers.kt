package app.routes

import android.content.Context
import app.actions.AppInfoRegistry
import app.actions.BackgroundAction
import app.actions.DemoTask
import app.core.ApiErrors
import app.core.DbMapUtils
import app.core.JsonAccess
import app.core.DbMapUtils.getLong as rowLong
import app.core.DbMapUtils.getString as rowString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.net.URLEncoder
import kotlin.jvm.internal.Ref

/**
 * Each instance serves one route chosen by routeIndex (see ApiRouter's route table). The context
 * must be a RequestContext.
 */
internal class CatalogHandlers(
    private val container: AppDatabase,
    private val routeIndex: Int
) : (Any?) -> Any? {
    override operator fun invoke(context: Any?): Any? {
        when (routeIndex) {
            // Licence routes 0, 1, 2, 5, 6 and 8 answer what the maker's server said; an
            // unreachable server gives the 503 OFFLINE that request raises.
            0 -> { val c = context as RequestContext
                val license = container.scheduler; return license.request("POST", "/api/license/invoice", JsonObject(c.jsonBody() + ("device_code" to JsonPrimitive(license.getDeviceCode()))), 4000, 10000) }
            1 -> { return container.scheduler.request("GET", "/api/license/channels", null, 4000, 10000) }
            2 -> { val c = context as RequestContext
                return container.scheduler.request("GET", "/api/license/invoice/" + URLEncoder.encode(c.params["no"] as String, "UTF-8"), null, 4000, 10000) }
            3 -> { val c = context as RequestContext
                // A refused key is recorded by activateKey as license_key_error, which getLicenseInfo shows.
                val license = container.scheduler; val key = JsonAccess.getTrimmedString(c.jsonBody(), "key")?.takeIf { it.isNotEmpty() } ?: throw ApiException("Kunci lisensi wajib diisi", "BAD_REQUEST", 400)
                if (!license.activateKey(key, null, true)) throw ApiException("Kunci lisensi tidak valid untuk perangkat ini", container.getSetting("license_key_error")?.takeIf { it.isNotEmpty() } ?: "KEY_INVALID", 400)
                container.recordEvent(c.requireUser(), "lisensi", "Aktivasi kunci lisensi"); return mapOf("ok" to true, "license" to license.getLicenseInfo()) }
            4 -> { val c = context as RequestContext
                val id = RequestContext.requireId(c); val actor = c.requireUser(); val user = container.sessions.findActiveUser(id) ?: throw ApiException("User tidak ditemukan", "NOT_FOUND", 404); val password = JsonAccess.getTrimmedString(c.jsonBody(), "password"); if (password == null || password.length < 4) ApiErrors.throwBadRequest("Password minimal 4 karakter")
                container.runInTransaction(StoreTask(container.prefs, password, id, actor, 0)); container.recordEvent(actor, "pengguna", "Reset password " + user.username); return mapOf("ok" to true) }
            5 -> { return container.scheduler.request("GET", "/api/license/manual-info", null, 4000, 10000) }
            6 -> { val c = context as RequestContext
                val license = container.scheduler; val answer = license.request("POST", "/api/license/manual-request", JsonObject(c.jsonBody() + ("device_code" to JsonPrimitive(license.getDeviceCode()))), 4000, 10000)
                // getLicenseInfo shows the request's number and status until a key is active.
                JsonAccess.getTrimmedString(answer, "no")?.let { container.saveSetting("manual_request_no", it) }; JsonAccess.getTrimmedString(answer, "status")?.let { container.saveSetting("manual_request_status", it) }
                container.recordEvent(c.requireUser(), "lisensi", "Kirim permintaan aktivasi manual"); return answer }
            7 -> { val c = context as RequestContext
                // The needle matches name or code as a substring and barcode exactly, as in the
                // purchase picker (CustomerHandlers 23). category takes an id or a name; filter takes
                // a stock flag (order, bad, over) or "empty" for stock at or below 0.
                val needle = c.getParam("q")?.lowercase() ?: ""; val category = c.getParam("category"); val filter = c.getParam("filter"); var items: List<LinkedHashMap<String, Any?>> = container.products.listActiveProducts()
                if (needle.isNotEmpty()) items = items.filter { item -> (item["name"] as String).lowercase().contains(needle) || ((item["code"] as String?) ?: "").lowercase().contains(needle) || ((item["barcode"] as String?) ?: "").lowercase() == needle }
                if (category != null) items = items.filter { item -> item["category_id"]?.toString() == category || category.equals(item["category"] as String?, ignoreCase = true) }
                if (filter != null) items = items.filter { item -> if (filter == "empty") (item["stock"] as Long) <= 0L else item["flag"] == filter }
                val comparator = when (c.getParam("sort")) { "stock" -> ProductComparators(1, RowSorter(5)); "best" -> ProductComparators(2, RowSorter(6)); else -> if (needle.isNotEmpty()) ProductComparators(0, ProductComparators(3, needle)) else null }
                return mapOf("items" to (if (comparator != null) items.sortedWith(comparator) else items)) }
            8 -> { val c = context as RequestContext
                val no = c.params["no"] as String; val answer = container.scheduler.request("GET", "/api/license/manual-request/" + URLEncoder.encode(no, "UTF-8"), null, 4000, 10000)
                if (no == container.getSetting("manual_request_no")) JsonAccess.getTrimmedString(answer, "status")?.let { container.saveSetting("manual_request_status", it) }
                return answer }
            9 -> { val ips = AppInfoRegistry.getLocalIpAddresses(); val prefs = (container.storage.addedFragments as Context).getSharedPreferences("kasir", 0)
                return mapOf("port" to 8765, "addresses" to ips, "urls" to ips.map { "http://$it:8765/" }, "multi_kasir" to prefs.getBoolean("multi_kasir", false)) }
            10 -> { val db = container.database
                return mapOf("tables" to DbSchema.tableNames.associateWith { table -> DbMapUtils.queryLong(db, "SELECT COUNT(*) FROM $table") }) }
            11 -> { val db = container.database; val products = container.products.listActiveProducts()
                // Product counts come from the stock flags that buildStockStats sets; catalog is true
                // while the last fetched catalog version is newer than the applied one.
                return mapOf("order" to products.count { it["flag"] == "order" }, "bad" to products.count { it["flag"] == "bad" }, "over" to products.count { it["flag"] == "over" }, "products" to products.count { it["flag"] != null },
                    "receivables" to DbMapUtils.queryLong(db, "SELECT COUNT(*) FROM sales WHERE status='done' AND balance_due>0"), "payables" to DbMapUtils.queryLong(db, "SELECT COUNT(*) FROM purchases WHERE status='done' AND balance_due>0"),
                    "catalog" to (container.getLongSetting("catalog_latest", 0L) > container.getLongSetting("catalog_version", 0L))) }
            12 -> { val c = context as RequestContext
                // A barcode match wins over a code match.
                val code = c.params["code"] as String; val products = container.products; val row = DbMapUtils.queryRow(container.database, "SELECT p.*, c.name AS category FROM products p LEFT JOIN categories c ON c.id=p.category_id WHERE p.active=1 AND (p.barcode=? OR p.code=?) ORDER BY p.barcode=? DESC, p.id LIMIT 1", code, code, code) ?: throw ApiException("Barang tidak ditemukan", "NOT_FOUND", 404)
                return products.toProductMap(row, ProductContext.buildStockStats(products, listOf(row))[rowLong("id", row)]) }
            13 -> { val c = context as RequestContext
                return container.products.getProduct(RequestContext.requireId(c)) }
            14 -> { val c = context as RequestContext
                // AddProductTask gives a missing code the next product code and resolves the category.
                val products = container.products; val body = c.jsonBody(); val actor = c.requireUser(); val name = JsonAccess.getTrimmedString(body, "name")?.takeIf { it.isNotEmpty() } ?: throw ApiException("Nama barang wajib diisi", "BAD_REQUEST", 400); val price = JsonAccess.getLong(body, "price") ?: 0L; if (price < 0L) ApiErrors.throwBadRequest("Harga tidak boleh minus")
                val id = container.runInTransaction(AddProductTask(body, products, name, price, container.currentTime(), actor)) as Long; container.recordEvent(actor, "barang", "Tambah barang $name"); return products.getProduct(id) }
            15 -> { return mapOf("items" to container.prefs.listPermissions()) }
            16 -> { val c = context as RequestContext
                val products = container.products; val id = RequestContext.requireId(c); val actor = c.requireUser(); val current = products.requireProduct(id); container.runInTransaction(StoreTask(c.jsonBody(), current, products, id, 3)); container.recordEvent(actor, "barang", "Ubah barang " + rowString("name", current)); return products.getProduct(id) }
            17 -> { val c = context as RequestContext
                val products = container.products; val id = RequestContext.requireId(c); val actor = c.requireUser(); val current = products.requireProduct(id); container.runInTransaction(RepositoryTask(products, id, 0)); container.recordEvent(actor, "barang", "Hapus barang " + rowString("name", current)); return mapOf("ok" to true) }
            18 -> { val c = context as RequestContext
                // Ids that are not numbers are skipped; the count is of products that were still active.
                val ids = (JsonAccess.getArray(c.jsonBody(), "ids") ?: JsonArray(emptyList())).mapNotNull { (it as? JsonPrimitive)?.content?.toLongOrNull() }; val actor = c.requireUser(); val count = Ref.IntRef()
                container.runInTransaction(StoreTask(ArrayList(ids), count, container.products, container.currentTime(), 1)); container.recordEvent(actor, "barang", "Hapus ${count.element} barang"); return mapOf("ok" to true, "deleted" to count.element) }
            19 -> {
                // The preview lists each change with the key ("kind:code") that /catalog/apply takes.
                val store = container.syncStore; val catalog = store.fetchCatalog(); val changes = store.buildChanges(catalog)
                return mapOf("version" to catalog.version, "published_at" to catalog.publishedAt, "note" to catalog.note, "current" to container.getLongSetting("catalog_version", 0L),
                    "items" to changes.map { ch -> mapOf("key" to ch.kind + ":" + ch.catalog.code, "kind" to ch.kind, "code" to ch.catalog.code, "name" to ch.catalog.name, "category" to ch.catalog.category, "price" to ch.catalog.price, "checked" to ch.checked, "product_id" to ch.product?.let { rowLong("id", it) }, "info" to ch.info) }) }
            20 -> { val c = context as RequestContext
                return container.syncStore.syncCatalog(c.jsonBody(), c.requireUser(), false) }
            21 -> { val c = context as RequestContext
                val setup = container.prefs; setup.ensureNotSetUp(); val body = c.jsonBody(); val name = JsonAccess.getTrimmedString(body, "name")?.takeIf { it.isNotEmpty() } ?: throw ApiException("Nama toko wajib diisi", "BAD_REQUEST", 400)
                container.runInTransaction(BackgroundAction(setup, name, body, 1)); return mapOf("ok" to true, "store" to setup.getStoreProfile()) }
            22 -> { val c = context as RequestContext
                val products = container.products; val id = RequestContext.requireId(c); products.requireProduct(id); val file = products.saveImage(c.request, "p$id"); container.runInTransaction(DbTask(products, file, id, 3)); return mapOf("ok" to true, "image_url" to AppDatabase.imageUrl(file)) }
            23 -> { return mapOf("items" to container.database.query("SELECT c.*, (SELECT COUNT(*) FROM products p WHERE p.category_id=c.id AND p.active=1) AS count FROM categories c ORDER BY c.sort, c.name COLLATE NOCASE")) }
            24 -> { val c = context as RequestContext
                val actor = c.requireUser(); val name = JsonAccess.getTrimmedString(c.jsonBody(), "name")?.takeIf { it.isNotEmpty() } ?: throw ApiException("Nama kategori wajib diisi", "BAD_REQUEST", 400)
                val id = container.runInTransaction(DemoTask(4, container.products, name)) as Long; container.recordEvent(actor, "kategori", "Tambah kategori $name"); return mapOf("id" to id, "name" to name) }
            25 -> { val c = context as RequestContext
                val id = RequestContext.requireId(c); val body = c.jsonBody(); val actor = c.requireUser(); val name = JsonAccess.getTrimmedString(body, "name")?.takeIf { it.isNotEmpty() } ?: throw ApiException("Nama kategori wajib diisi", "BAD_REQUEST", 400); val old = DbMapUtils.queryRow(container.database, "SELECT * FROM categories WHERE id=?", id) ?: throw ApiException("Kategori tidak ditemukan", "NOT_FOUND", 404)
                container.runInTransaction(StoreTask(container.products, name, id, body, 2)); container.recordEvent(actor, "kategori", "Ubah kategori " + rowString("name", old) + " -> " + name); return mapOf("id" to id, "name" to name) }
            26 -> { val c = context as RequestContext
                // The task lists each saved code as "code=ya/tidak" for the log.
                val setup = container.prefs; val actor = c.requireUser(); val changes = ArrayList<String>(); container.runInTransaction(BackgroundAction(c.jsonBody(), setup, changes, 2)); container.recordEvent(actor, "hak_akses", "Ubah hak akses: " + changes.joinToString(", ")); return mapOf("items" to setup.listPermissions()) }
            27 -> { val c = context as RequestContext
                val id = RequestContext.requireId(c); val actor = c.requireUser(); val old = DbMapUtils.queryRow(container.database, "SELECT * FROM categories WHERE id=?", id) ?: throw ApiException("Kategori tidak ditemukan", "NOT_FOUND", 404)
                container.runInTransaction(RepositoryTask(container.products, id, 1)); container.recordEvent(actor, "kategori", "Hapus kategori " + rowString("name", old)); return mapOf("ok" to true) }
            28 -> { return container.ledger.customerCategoryCounts() }
            else -> { val c = context as RequestContext
                val store = container.ledger; val actor = c.requireUser(); val name = ApiRouter.validateCategoryName(JsonAccess.getTrimmedString(c.jsonBody(), "name")); container.runInTransaction(BackgroundAction(store, name, actor, 6)); return store.customerCategoryCounts() }
        }
    }
}
