/*
 * Syncs the local products table with a central catalog and computes sales reports from the sales
 * and expenses tables. syncCatalog calls fetchCatalog and diffs the result against local rows in
 * buildChanges. It narrows that diff with a CatalogChangeFilter built from the request keys and
 * downloads missing images into the images directory, named by catalogImageName. It then hands
 * everything to one ProductSyncTask inside runInTransaction, with a shared IntRef as the counter.
 * The report methods query only sales with status 'done' whose date lies between the period
 * bounds, both inclusive, and SalesTotals derives average and gross profit from the summary row.
 */
package app.routes

import app.core.DbMapUtils
import app.core.JsonAccess
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.io.File
import java.net.URL
import kotlin.jvm.internal.Ref
import java.util.Locale
import java.util.regex.Pattern
import kotlin.math.max

/**
 * Layanan toko: laporan penjualan & sinkron katalog pusat.
 */
class StoreService(val app: AppDatabase) {

    /** Path relatif (`/...`) diprefix alamat server dari konfigurasi; URL penuh dibiarkan. */
    fun resolveUrl(url: String): String = if (url.startsWith("/")) app.storage.serverUrl.trimEnd('/') + url else url

    /** Ambil katalog dari pusat, unduh gambar yg diperlukan, lalu terapkan perubahan yg dipilih
     *  dalam satu transaksi. */
    fun syncCatalog(body: JsonObject, user: CurrentUser?, catalogAuto: Boolean): Map<String, Any> {
        // The fetch also stores the catalog version in the catalog_latest setting, even when
        // nothing is picked later.
        val catalog = fetchCatalog()
        val changes = buildChanges(catalog)
        // keys = kode yg dipilih di request
        val keys = (JsonAccess.getArray(body, "keys") ?: JsonArray(emptyList())).mapNotNull { (it as? JsonPrimitive)?.content }
        val pick = CatalogChangeFilter(catalogAuto, keys.toSet())
        val imagePath = HashMap<String, String>() // code -> namafile (sudah terunduh)
        // Only picked new and info changes that carry an image URL reach a download, and an info
        // change must also list foto. Images are fetched here, before runInTransaction is called,
        // so the task receives only the finished filename map.
        for (c in changes) {
            if (!pick(c)) continue
            if (c.kind != "new" && c.kind != "info") continue
            var imageUrl = c.catalog.imageUrl ?: continue
            if (c.kind == "info" && "foto" !in (c.info["what"] as List<*>)) continue
            val filename = catalogImageName(c.catalog)
            val destination = File(app.getImagesDir(), filename)
            // The name embeds code and revision, so an existing file counts as the image for this
            // revision and no request is made.
            if (destination.isFile) { // sudah ada di cache = sudah terunduh sebelumnya
                imagePath[c.catalog.code] = filename
                continue
            }
            // A full URL is reduced to its path before downloading; a URL that fails to parse
            // skips the item, which then has no entry in imagePath.
            if (!imageUrl.startsWith("/")) imageUrl = runCatching { URL(imageUrl).path }.getOrNull() ?: continue
            // A null download also skips the item; nothing is written, so a later run tries again.
            val bytes = app.scheduler.downloadImage(imageUrl) ?: continue
            // The directory is created only when a file is about to be written.
            app.getImagesDir().mkdirs()
            destination.writeBytes(bytes)
            imagePath[c.catalog.code] = filename
        }
        val now = app.currentTime()
        // All selected changes are written in one transaction by ProductSyncTask kind 0, which
        // fits the schema. `applied` is read only after it completes.
        val appliedCount = Ref.IntRef()
        // The change list and the filename map are passed as copies, so the task does not share
        // this loop's collections.
        app.runInTransaction(ProductSyncTask(this, ArrayList(changes), pick, now, HashMap<String, String?>(imagePath), appliedCount, catalog))
        val applied = appliedCount.element
        val version = catalog.version
        if (user != null) {
            // Skipped counts every change not applied, unpicked ones included: 5 changes with 3
            // applied gives 3 diterapkan, 2 dilewati. The event is recorded only when a user is
            // present.
            app.recordEvent(user, "katalog", "Pembaruan Katalog Pusat v$version: $applied diterapkan, ${changes.size - applied} dilewati")
        }
        return mapOf("ok" to true, "version" to version, "applied" to applied,
            "skipped" to changes.size - applied)
    }

    /**
     * Rounds to one decimal: part 1, total 3 gives 33.333 * 10 = 333.33, rounded to 333, divided
     * by 10 = 33.3. A zero total gives 0.0 instead of dividing by zero.
     */
    fun percentage(part: Long, total: Long): Double =
        if (total == 0L) 0.0 else Math.round(part * 100.0 / total * 10.0) / 10.0

    /** Ambil katalog dari pusat (GET /api/catalog), simpan versi terbarunya ke setting `catalog_latest`. */
    fun fetchCatalog(): CatalogInfo {
        val catalog = app.scheduler.request("GET", "/api/catalog", null, 4000, 20000)
        val products = mutableListOf<CatalogProduct>()
        for (node in JsonAccess.getArray(catalog, "products") ?: JsonArray(emptyList())) {
            val item = node as? JsonObject ?: continue
            // A missing or blank code skips the product; other fields fall back to defaults: name
            // to the code, category Lainnya, price 0, revision 1.
            val code = JsonAccess.getTrimmedString(item, "code").orEmpty().ifEmpty { null } ?: continue
            // Any status other than exactly active after trimming marks the product inactive; best
            // is true only for a JSON boolean true.
            products.add(CatalogProduct(
                code = code, name = JsonAccess.getTrimmedString(item, "name") ?: code,
                category = JsonAccess.getTrimmedString(item, "category") ?: "Lainnya",
                price = JsonAccess.getLong(item, "price") ?: 0L,
                imageUrl = JsonAccess.getTrimmedString(item, "image_url"),
                revision = JsonAccess.getLong(item, "rev") ?: 1L,
                active = (JsonAccess.getTrimmedString(item, "status") ?: "active") == "active",
                bestSeller = JsonAccess.getBoolean(item, "best") == true))
        }
        // A missing version is stored and returned as 0.
        val version = JsonAccess.getLong(catalog, "version") ?: 0L
        app.saveSetting("catalog_latest", version.toString())
        return CatalogInfo(version, JsonAccess.getLong(catalog, "published_at"), JsonAccess.getTrimmedString(catalog, "note").orEmpty(), products)
    }

    /** Penerapan satu run sinkron di dalam transaksi; hanya item yg lolos [pick].
     *  Mengembalikan jumlah perubahan yg diterapkan. */
    private fun applyChanges(
        changes: List<CatalogChange>, pick: CatalogChangeFilter, now: Long,
        catalog: CatalogInfo, imagePath: Map<String, String>, tx: AppDatabase,
    ): Int {
        // Each change is checked against pick again here, and each applied write adds one to the
        // count.
        var applied = 0
        for (c in changes) {
            if (!pick(c)) continue
            val code = c.catalog.code
            val imageUrl = c.catalog.imageUrl
            // filename is present only when syncCatalog downloaded or found the file for this
            // code.
            val filename = imagePath[code]
            // gambar gagal => item dilewati, dicoba lagi run berikut
            val imageOk = imageUrl == null || filename != null
            when (c.kind) {
                "new" -> if (imageOk) {
                    val categoryId = findOrCreateCategory(c.catalog.category)
                    // A new product starts active with zero stock and cost, catalog_off 0, and
                    // catalog_price equal to its price, so a later price diff treats it as not
                    // customised.
                    tx.database.executeSql("""INSERT INTO products (catalog_code, name, category_id, price, image, img_url,
                        active, stock_initial, stock, min_stock, avg_cost, created_at, catalog_rev, catalog_price, catalog_off)
                        VALUES (?,?,?,?,?,?,1,0,0,0,0,?,?,?,0)""",
                        code, c.catalog.name, categoryId, c.catalog.price, filename, imageUrl,
                        now, c.catalog.revision, c.catalog.price)
                    applied += 1
                }
                "price" -> {
                    // Price changes need no image; product is non-null for every kind but new,
                    // since buildChanges creates new only when no local row exists.
                    val product = c.product!!
                    val productId = DbMapUtils.getLong("id", product)
                    val oldPrice = DbMapUtils.getLong("price", product)
                    // divergen = harga lokal sudah diubah di sini: dipertahankan, catalog_price tetap maju
                    val divergent = c.info["custom"] == true
                    // Example: local price 12000 set by hand, catalog 11000: price stays 12000
                    // while catalog_price becomes 11000.
                    val newPrice = if (divergent) oldPrice else c.catalog.price
                    tx.database.executeSql("UPDATE products SET price=?, catalog_price=? WHERE id=?",
                        newPrice, c.catalog.price, productId)
                    tx.recordPriceChange(productId, oldPrice, newPrice, now, catalog.version,
                        listOf("harga"), if (divergent) "divergen dipertahankan" else "ikut pusat")
                    applied += 1
                }
                "info" -> {
                    val product = c.product!!
                    if (imageOk) {
                        val productId = DbMapUtils.getLong("id", product)
                        val price = DbMapUtils.getLong("price", product)
                        // Only the listed fields are replaced, but img_url and catalog_rev are
                        // always written, so the revision counts as handled.
                        val fields = (c.info["what"] as List<*>).filterIsInstance<String>()
                        val oldName = DbMapUtils.getString("name", product)
                        val name = if ("nama" in fields) c.catalog.name else oldName
                        val categoryId = if ("kategori" in fields) findOrCreateCategory(c.catalog.category)
                            else (product["category_id"] as? Number)?.toLong()
                        // When foto is listed the URL is non-null, and imageOk then guarantees a
                        // non-null filename.
                        val image = if ("foto" in fields) filename else DbMapUtils.getString("image", product)
                        tx.database.executeSql("UPDATE products SET name=?, category_id=?, image=?, img_url=?, catalog_rev=? WHERE id=?",
                            name, categoryId, image, imageUrl, c.catalog.revision, productId)
                        tx.recordPriceChange(productId, price, price, now, catalog.version,
                            fields.filter { it != "foto" }, productLabel(oldName, name, c.catalog.category, "kategori" in fields))
                        applied += 1
                    }
                }
                "discontinued" -> {
                    val productId = DbMapUtils.getLong("id", c.product!!)
                    // catalog_off marks the product as turned off by the catalog, so buildChanges
                    // keeps diffing it for price and info although it is inactive; the off_backup
                    // row keeps the time of the decision.
                    tx.database.executeSql("UPDATE products SET active=0, catalog_off=1, catalog_rev=? WHERE id=?", c.catalog.revision, productId)
                    tx.database.executeSql("INSERT INTO off_backup(product_id, decided_at) VALUES(?,?)", productId, now)
                    applied += 1
                }
            }
        }
        return applied
    }

    /**
     * Combines the sales summary, expense totals, sold item quantity and distinct customers for
     * one period. Example: net 1000000, cogs 600000.4 and expenses 150000 give gross profit
     * 400000, margin 40.0 and net profit 250000.
     */
    fun buildReport(period: DatePeriod): LinkedHashMap<String, Any?> {
        val totals = salesSummary(period)
        val expense = expenseTotals(period)
        val items = DbMapUtils.queryLong(app.database,
            "SELECT COALESCE(SUM(i.qty),0) FROM sale_items i JOIN sales s ON s.id=i.sale_id" +
                " WHERE s.status='done' AND s.date>=? AND s.date<=?", period.from, period.to)
        // Sales without a customer are left out of the count.
        val customers = DbMapUtils.queryLong(app.database,
            "SELECT COUNT(DISTINCT customer_id) FROM sales WHERE status='done' AND customer_id IS NOT NULL AND date>=? AND date<=?",
            period.from, period.to)
        return linkedMapOf(
            "period" to period.toQueryParams(),
            "sales" to mapOf("net" to totals.net, "count" to totals.count, "avg" to totals.average(), "items" to items, "customers" to customers),
            "gross_profit" to totals.grossProfit(),
            "margin_pct" to percentage(totals.grossProfit(), totals.net),
            "expenses" to expense.first,
            "expense_count" to expense.second,
            "net_profit" to totals.grossProfit() - expense.first)
    }

    /**
     * An aggregate without GROUP BY yields one row, so the non-null assertion holds even for an
     * empty period. Discount adds item and total discounts, and shipping counts only shipping paid
     * by the customer.
     */
    fun salesSummary(period: DatePeriod): SalesTotals {
        val row = DbMapUtils.queryRow(app.database,
            "SELECT COUNT(*) AS n, COALESCE(SUM(net_sales),0) AS net, COALESCE(SUM(subtotal),0) AS gross,\n               COALESCE(SUM(item_discount+total_discount),0) AS disc, COALESCE(SUM(cogs),0) AS cogs,\n               COALESCE(SUM(CASE WHEN shipping_by='customer' THEN shipping ELSE 0 END),0) AS ship, COALESCE(SUM(grand_total),0) AS grand\n               FROM sales WHERE status='done' AND date>=? AND date<=?",
            period.from, period.to)!!
        return SalesTotals(DbMapUtils.getLong("n", row), DbMapUtils.getLong("net", row),
            DbMapUtils.getLong("gross", row), DbMapUtils.getLong("disc", row),
            DbMapUtils.getDouble("cogs", row), DbMapUtils.getLong("ship", row), DbMapUtils.getLong("grand", row))
    }

    /**
     * Returns the summed amount first and the row count second; both are 0 for an empty period.
     */
    fun expenseTotals(period: DatePeriod): Pair<Long, Long> {
        val row = DbMapUtils.queryRow(app.database, "SELECT COALESCE(SUM(amount),0) AS t, COUNT(*) AS n FROM expenses WHERE date>=? AND date<=?",
            period.from, period.to)!!
        return Pair(DbMapUtils.getLong("t", row), DbMapUtils.getLong("n", row))
    }

    /** Tingkat penjualan harian per-tanggal (tanggal kosong = 0) buat grafik laporan. */
    fun dailySales(period: DatePeriod): List<Map<String, Any?>> {
        val rows = app.database.query("SELECT date, COUNT(*) AS count, COALESCE(SUM(net_sales),0) AS net"
            + " FROM sales WHERE status='done' AND date>=? AND date<=? GROUP BY date", period.from, period.to) as List<Map<String, Any?>>
        val byDate = HashMap<String, Map<String, Any?>>()
        // GROUP BY date gives one row per date; a stored date must equal the string from listDates
        // to match, or that day shows as zero.
        for (row in rows) byDate[DbMapUtils.getString("date", row)!!] = row
        // Output follows listDates order, with count and net 0 for dates without sales.
        return period.listDates().map { date ->
            mapOf("date" to date,
                "count" to (byDate[date]?.let { DbMapUtils.getLong("count", it) } ?: 0L),
                "net" to (byDate[date]?.let { DbMapUtils.getLong("net", it) } ?: 0L))
        }
    }

    /** Jumlah transaksi per metode pembayaran, urutan stabil. */
    fun countByMethod(period: DatePeriod): LinkedHashMap<String, Long> {
        // The four preset keys fix the order and report 0 when absent; other method values are
        // appended after them, and a null method is stored under cash.
        val map = linkedMapOf("cash" to 0L, "transfer" to 0L, "credit" to 0L, "deposit" to 0L)
        for (row in app.database.query("SELECT method, COUNT(*) AS n FROM sales WHERE status='done' AND date>=? AND date<=? GROUP BY method", period.from, period.to) as List<Map<String, Any?>>)
            map[DbMapUtils.getString("method", row) ?: "cash"] = DbMapUtils.getLong("n", row)
        return map
    }

    /** Penjualan (net) bersih per metode untuk periode. */
    fun netSalesByMethod(period: DatePeriod): LinkedHashMap<String, Long> {
        // Same key order and null handling as countByMethod, summing net_sales instead of counting
        // rows.
        val map = linkedMapOf("cash" to 0L, "transfer" to 0L, "credit" to 0L, "deposit" to 0L)
        for (row in app.database.query("SELECT method, COALESCE(SUM(net_sales),0) AS t FROM sales WHERE status='done' AND date>=? AND date<=? GROUP BY method", period.from, period.to) as List<Map<String, Any?>>)
            map[DbMapUtils.getString("method", row) ?: "cash"] = DbMapUtils.getLong("t", row)
        return map
    }

    fun ignoredCodes(): Set<String> { // catalog_ignored: "MASK-x,SNKR" -> {MASK-x,SNKR}
        val raw = app.getSetting("catalog_ignored") ?: ""
        // An empty or missing setting gives an empty set; blank entries are dropped and repeats
        // collapse.
        return raw.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
    }

    /** Selisih katalog vs produk lokal (matching per code); item read-only utk pratinjau + kind
     *  yg dicentang saat sync. */
    fun buildChanges(catalog: CatalogInfo): List<CatalogChange> {
        val changes = ArrayList<CatalogChange>()
        val ignored = ignoredCodes()
        for (code in catalog.products) {
            // When several local rows share a code, an active one wins, then the lowest id.
            val local = DbMapUtils.queryRow(app.database, "SELECT * FROM products WHERE catalog_code=? ORDER BY active DESC, id LIMIT 1", code.code)
            if (local == null) {
                // A catalog product with no local row becomes new only if it is active and not
                // ignored; the ignore list is checked only here.
                if (code.active && code.code !in ignored) changes.add(CatalogChange("new", code, null,
                    mapOf<String, Any?>("name" to code.name, "category" to code.category,
                        "price" to code.price, "image_url" to code.imageUrl?.let { resolveUrl(it) }), true))
                continue
            }
            val imported = DbMapUtils.getLong("catalog_off", local) != 0L
            // An inactive catalog product yields discontinued only for a locally active row not
            // yet turned off by the catalog, and never yields price or info changes.
            if (!code.active) {
                if (!imported && DbMapUtils.getLong("active", local) == 1L)
                    changes.add(CatalogChange("discontinued", code, local,
                        mapOf("stock" to DbMapUtils.getLong("stock", local)), true))
                continue
            }
            // Products deactivated locally, without catalog_off, get no further changes.
            if (!imported && DbMapUtils.getLong("active", local) != 1L) continue
            val localPrice = DbMapUtils.getLong("price", local)
            val basePrice = (local["catalog_price"] as Number?)?.toLong() ?: localPrice
            // basePrice is the last catalog price stored, or the local price when none is stored.
            // Example: base 10000, local 12000, catalog 11000 gives a change with custom true and
            // the last argument false; a catalog price equal to either one gives nothing.
            if (code.price != basePrice && code.price != localPrice)
                changes.add(CatalogChange("price", code, local, mapOf("old" to localPrice, "new" to code.price, "custom" to (localPrice != basePrice)),
                    localPrice == basePrice))
            val baseRevision = (local["catalog_rev"] as Number?)?.toLong() ?: 0L
            // Info is checked only for a higher revision; a null catalog_rev counts as 0, so any
            // revision of 1 or more qualifies.
            if (code.revision > baseRevision) {
                val what = arrayListOf<String>()
                if (code.name != DbMapUtils.getString("name", local)) what.add("nama")
                val localCategoryId = local["category_id"] as? Number
                val localCategoryName = localCategoryId?.let { DbMapUtils.queryRow(app.database, "SELECT name FROM categories WHERE id=?", it.toLong())?.let { row -> DbMapUtils.getString("name", row) } }.orEmpty()
                // Category is compared ignoring case against the local category name, which is
                // empty when the row has none.
                if (!code.category.equals(localCategoryName, ignoreCase = true)) what.add("kategori")
                // The file name embeds the revision, so an image stored under an earlier
                // revision's name differs, and a raised revision with an image URL normally lists
                // foto.
                if (code.imageUrl != null && catalogImageName(code) != DbMapUtils.getString("image", local)) what.add("foto")
                if (what.isNotEmpty()) changes.add(CatalogChange("info", code, local,
                    mapOf("what" to what, "old_name" to DbMapUtils.getString("name", local),
                        "new_name" to code.name, "image_url" to code.imageUrl?.let { resolveUrl(it) }), true))
            }
        }
        return changes
    }

    /**
     * Returns an existing category id by exact name match, or inserts a new category at the end of
     * the sort order: sort is the current maximum plus 1, or 1 for an empty table.
     */
    fun findOrCreateCategory(name: String): Long {
        val existing = DbMapUtils.queryRow(app.database, "SELECT id FROM categories WHERE name=?", name)
        if (existing != null) return DbMapUtils.getLong("id", existing)
        return app.database.insert("INSERT INTO categories(name, sort) VALUES(?,?)",
            name, DbMapUtils.queryLong(app.database, "SELECT COALESCE(MAX(sort),0)+1 FROM categories"))
    }

    // DbSchema has no price-change log, so applyChanges' notes go nowhere yet (ProductSyncTask
    // kind 0, the path that fits the schema, keeps none); the catalog issue joins the two paths.
    private fun AppDatabase.recordPriceChange(productId: Long, oldPrice: Long, newPrice: Long, at: Long,
        version: Long, fields: List<String>, note: String) = Unit

    /**
     * Example: old name Teh, new name Teh Manis, category Minuman, changed: Teh -> Teh Manis
     * (Minuman); an unchanged name prints alone.
     */
    private fun productLabel(oldName: String?, name: String?, category: String, categoryChanged: Boolean): String =
        (if (oldName != name) "$oldName -> $name" else name.orEmpty()) + (if (categoryChanged) " ($category)" else "")

    fun withImageUrl(product: Map<String, Any?>): LinkedHashMap<String, Any?> {
        // Works on a copy, so the caller's map keeps its image key.
        val copy = LinkedHashMap(product)
        copy["image_url"] = AppDatabase.imageUrl(DbMapUtils.getString("image", product))
        copy.remove("image")
        return copy
    }

    companion object {
        /**
         * Puts id under both id and product_id, and keys absent from row map to null. value is
         * stock, floored at 0, times avg_cost, rounded: stock 4 and avg_cost 2500.5 give 10002,
         * while stock -3 gives 0. stock must be a Long and avg_cost a non-null Number, or the
         * casts throw.
         */
        fun toProductMap(row: Map<String, Any?>): LinkedHashMap<String, Any?> = linkedMapOf(
            "id" to row["id"],
            "product_id" to row["id"],
            "code" to row["code"],
            "name" to row["name"],
            "image_url" to row["image_url"],
            "stock" to row["stock"],
            "avg_daily" to row["avg_daily"],
            "doi" to row["doi"],
            "suggest" to row["suggest"],
            "sold30" to row["sold30"],
            "last_sold" to row["last_sold"],
            "days_since_sold" to row["days_since_sold"],
            "price" to row["price"],
            "avg_cost" to row["avg_cost"],
            "value" to Math.round(max(row["stock"] as Long, 0L) * (row["avg_cost"] as Number).toDouble()),
            "flag" to row["flag"])

        /** Nama file gambar cache-katalog: dari ekstensi url; stabil per (code, revisi) — ganti
         *  foto = revisi baru = cache miss otomatis. */
        fun catalogImageName(c: CatalogProduct): String {
            // The extension is taken after the last dot of the URL and kept only if it is webp,
            // png, jpg or jpeg; otherwise, or with no URL or no dot, webp is used. A query string
            // defeats it: a.jpg?v=2 gives webp.
            val extension = c.imageUrl?.substringAfterLast('.', "webp")?.lowercase(Locale.ROOT)?.takeIf { it in listOf("webp", "png", "jpg", "jpeg") } ?: "webp"
            // Characters other than letters, digits, underscore and hyphen become underscores:
            // code MASK x/1 at revision 3 with a PNG URL gives cat-MASK_x_1-r3.png.
            return "cat-" + Pattern.compile("[^A-Za-z0-9_-]").matcher((c.code)).replaceAll("_") + "-r" + c.revision + "." + extension
        }
    }

}

/** Sales totals of a period (StoreService.salesSummary). */
data class SalesTotals(val count: Long, val net: Long, val gross: Long, val discount: Long,
    val cogs: Double, val shipping: Long, val grandTotal: Long) {
    /**
     * Rounds half up: net 1000 over 3 sales gives 333, and no sales gives 0.
     */
    fun average(): Long = if (count == 0L) 0L else Math.round(net.toDouble() / count)
    /**
     * cogs is rounded before subtracting, so net 1000 and cogs 600.5 give 399.
     */
    fun grossProfit(): Long = net - Math.round(cogs)
}
