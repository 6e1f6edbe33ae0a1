/*
 * Runs one of two database jobs, chosen by which constructor built the object. Kind 0 applies a
 * batch of catalog changes to the products table, then saves the ignored-code list and the catalog
 * version in settings. Kind 1 reverses an opening-stock upload: it deletes, deactivates or
 * restores each listed product. Both constructors put their arguments into the same loosely typed
 * fields, and each job casts them back, so a field's meaning depends on kind. The caller passes in
 * Ref.IntRef counters and can read them after invoke returns.
 */
package app.routes

import app.core.AccountingQueries
import app.core.DbMapUtils
import app.core.JsonAccess
import kotlinx.serialization.json.JsonObject
import java.io.Serializable
import kotlin.jvm.internal.Ref

/**
 * Pekerjaan database dalam satu kelas:
 * jenis 0 menerapkan satu batch katalog, jenis 1 membatalkan upload stok awal.
 */
class ProductSyncTask : () -> Any? {
    /**
     * 0 from the catalog constructor and 1 from the stock-undo constructor; invoke sends any value
     * other than 0 to the undo job.
     */
    @JvmField val kind: Int
    @JvmField val context: Any
    @JvmField val rows: ArrayList<*>
    /**
     * Kind 0 holds the filter that decides whether each change applies; kind 1 holds the user
     * whose name goes on the reversing stock moves.
     */
    @JvmField val option: Any
    @JvmField val now: Long
    /**
     * Kind 0 holds image URLs keyed by catalog code; kind 1 holds the counter of deactivated
     * products.
     */
    @JvmField val extra: Serializable
    /**
     * Kind 0 counts applied changes; kind 1 counts deleted products.
     */
    @JvmField val stats: Ref.IntRef
    /**
     * Kind 0 holds the CatalogInfo that supplies active codes and the version; kind 1 holds the
     * counter of restored products.
     */
    @JvmField val result: Any

    constructor(
        app: StoreService,
        items: ArrayList<CatalogChange>,
        filter: CatalogChangeFilter,
        versi: Long,
        urlGambar: HashMap<String, String?>,
        stats: Ref.IntRef,
        result: CatalogInfo,
    ) {
        kind = 0
        context = app
        rows = items
        option = filter
        now = versi
        extra = urlGambar
        this.stats = stats
        this.result = result
    }

    constructor(
        rows: ArrayList<JsonObject>,
        importer: StockImporter,
        deleted: Ref.IntRef,
        user: CurrentUser,
        at: Long,
        deactivated: Ref.IntRef,
        updated: Ref.IntRef,
    ) {
        kind = 1
        this.rows = rows
        context = importer
        stats = deleted
        option = user
        now = at
        extra = deactivated
        result = updated
    }

    /**
     * The return value is whatever the chosen job's final executeSql call returns.
     */
    override fun invoke(): Any? = when (kind) {
        0 -> applyCatalog()
        else -> undoStockImport()
    }

    @Suppress("UNCHECKED_CAST")
    private fun applyCatalog(): Any? {
        val app = context as StoreService
        // The stored ignored codes are copied into an ordered set, so this batch can add or remove
        // codes without creating duplicates before saving.
        val diabaikan = LinkedHashSet(app.ignoredCodes())
        val db = app.app.database
        val urlGambar = extra as HashMap<String, String?>
        for (item in rows as ArrayList<CatalogChange>) {
            val katalog = item.catalog
            // When the filter rejects an item, most branches still record the catalog's values but
            // leave the fields users see unchanged.
            val berlaku = (option as CatalogChangeFilter).invoke(item) as Boolean
            val lokal = item.product
            when (item.kind) {
                "discontinued" -> {
                    // Discontinued, info and price changes all require an existing local row; a
                    // null product throws here.
                    val localId = DbMapUtils.getLong("id", lokal!!)
                    if (berlaku) {
                        // A discontinued product is deactivated only if its stock is zero or
                        // below; with stock 5 it stays active and is only flagged with
                        // catalog_off=1.
                        db.executeSql(
                            "UPDATE products SET catalog_off=1, active=CASE WHEN stock<=0 THEN 0 ELSE active END, updated_at=? WHERE id=?",
                            now, localId)
                    } else {
                        // A rejected discontinuation is marked with catalog_off=2 instead.
                        db.executeSql("UPDATE products SET catalog_off=2 WHERE id=?", localId)
                    }
                }

                "new" -> if (berlaku) {
                    // Kode yang sudah dipakai produk lokal diberi akhiran -P.
                    val kodeLokal =
                        if (DbMapUtils.queryRow(db, "SELECT id FROM products WHERE code=?", katalog.code) == null) katalog.code
                        else katalog.code + "-P"
                    // The new row starts with avg_cost 0, stock 0 and active 1. catalog_code
                    // always stores the catalog's own code, even when the local code gets the -P
                    // suffix.
                    db.insert(
                        "INSERT INTO products(code, barcode, name, category_id, price, avg_cost, stock, image, best, active, created_at, updated_at,\n                               catalog_code, catalog_price, catalog_rev) VALUES(?,?,?,?,?,0,0,?,?,1,?,?,?,?,?)",
                        kodeLokal, null, katalog.name, app.findOrCreateCategory(katalog.category),
                        katalog.price, urlGambar[katalog.code], if (katalog.bestSeller) 1 else 0, now,
                        now, katalog.code, katalog.price, katalog.revision)
                    // Accepting an item clears any earlier ignore mark for its code.
                    diabaikan.remove(katalog.code)
                } else {
                    // Produk lokal tidak dibuat; kodenya dicatat sebagai terabaikan.
                    diabaikan.add(katalog.code)
                }

                "info" -> {
                    val localId = DbMapUtils.getLong("id", lokal!!)
                    if (berlaku) {
                        val diubah = item.info["what"] as List<*>
                        // The category is resolved again only when info.what lists "kategori";
                        // otherwise the local category_id is kept.
                        val katId = if (diubah.contains("kategori")) app.findOrCreateCategory(katalog.category)
                            else lokal["category_id"]
                        // Gambar lokal dipakai kalau tidak ada URL baru.
                        val gambar = urlGambar[katalog.code] ?: DbMapUtils.getString("image", lokal)
                        db.executeSql(
                            "UPDATE products SET name=?, category_id=?, image=?, catalog_rev=?, catalog_code=?, updated_at=? WHERE id=?",
                            katalog.name, katId, gambar, katalog.revision, katalog.code, now, localId)
                    } else {
                        // Only the revision and code are recorded; the local name, category and
                        // image stay as they are.
                        db.executeSql("UPDATE products SET catalog_rev=?, catalog_code=? WHERE id=?",
                            katalog.revision, katalog.code, localId)
                    }
                }

                "price" -> {
                    val localId = DbMapUtils.getLong("id", lokal!!)
                    if (berlaku) {
                        db.executeSql("UPDATE products SET price=?, catalog_price=?, catalog_code=?, updated_at=? WHERE id=?",
                            katalog.price, katalog.price, katalog.code, now, localId)
                    } else {
                        // catalog_price is stored, but the selling price is left unchanged.
                        db.executeSql("UPDATE products SET catalog_price=?, catalog_code=? WHERE id=?",
                            katalog.price, katalog.code, localId)
                    }
                }
            }
            // Only accepted items are counted, whatever their change type.
            if (berlaku) {
                stats.element++
            }
        }

        val hasil = result as CatalogInfo
        for (s in hasil.products) {
            if (s.active) {
                // Each product that the catalog lists as active clears catalog_off on every local
                // row linked to its code. This lifts both discontinued marks, 1 and 2.
                db.executeSql("UPDATE products SET catalog_off=0 WHERE catalog_code=? AND catalog_off<>0", s.code)
            }
        }

        // The set is sorted and comma-joined, so {"B2","A1"} is saved as "A1,B2".
        db.executeSql("INSERT OR REPLACE INTO settings(key, value) VALUES('catalog_ignored', ?)",
            diabaikan.sorted().joinToString(","))
        // The version is written last, and its executeSql result becomes the job's return value.
        return db.executeSql("INSERT OR REPLACE INTO settings(key, value) VALUES('catalog_version', ?)",
            hasil.version.toString())
    }

    @Suppress("UNCHECKED_CAST")
    private fun undoStockImport(): Any? {
        val importer = context as StockImporter
        for (jp in rows as ArrayList<JsonObject>) {
            // Rows without an id, and ids no longer in the products table, are skipped.
            val id = JsonAccess.getLong(jp, "id") ?: continue
            val store = importer.app
            if (DbMapUtils.queryRow(store.database, "SELECT id FROM products WHERE id=?", id) == null) continue
            // This is the net quantity of all stock_init moves for the product, or 0 if there are
            // none.
            val stokAwal = DbMapUtils.queryLong(store.database,
                "SELECT COALESCE(SUM(qty),0) FROM stock_moves WHERE product_id=? AND type='stock_init'", id)
            val baru = JsonAccess.getBoolean(jp, "new") == true
            val user = option as CurrentUser
            val db = store.database
            if (baru) {
                // Produk baru hanya dihapus kalau belum dipakai transaksi apa pun.
                val terpakai = DbMapUtils.queryLong(db,
                    "SELECT COUNT(*) FROM stock_moves WHERE product_id=? AND type<>'stock_init'", id) +
                    DbMapUtils.queryLong(db, "SELECT COUNT(*) FROM sale_items WHERE product_id=?", id) +
                    DbMapUtils.queryLong(db, "SELECT COUNT(*) FROM purchase_items WHERE product_id=?", id)
                // The counts of other stock moves, sale items and purchase items are added
                // together; a product with any usage is kept.
                if (terpakai == 0L) {
                    db.executeSql("DELETE FROM stock_moves WHERE product_id=?", id)
                    db.executeSql("DELETE FROM products WHERE id=?", id)
                    stats.element++
                    continue
                }
                // Sudah dipakai: stok awal dibalik lewat mutasi, lalu produk dinonaktifkan.
                if (stokAwal != 0L) {
                    // The opening stock is reversed at cost 0.0, and the product's other moves
                    // stay in place.
                    AccountingQueries.recordStockMove(store, id, -stokAwal, "stock_init_undo", 0.0,
                        "Hapus upload stok awal", user.name, now, false)
                }
                db.executeSql("UPDATE products SET active=0, updated_at=? WHERE id=?", now, id)
                (extra as Ref.IntRef).element++
                continue
            }
            // For an existing product the opening stock is reversed at the row's old avg_cost,
            // which defaults to 0.0; an opening total of 12 produces a move of -12.
            if (stokAwal != 0L) {
                val hppLama = JsonAccess.getDouble(jp, "avg_cost") ?: 0.0
                AccountingQueries.recordStockMove(store, id, -stokAwal, "stock_init_undo", hppLama,
                    "Hapus upload stok awal", user.name, now, false)
            }
            // Price, avg_cost, category and barcode are reset to the values saved in the row; a
            // missing price becomes 0.
            val harga = JsonAccess.getLong(jp, "price") ?: 0L
            val hpp = JsonAccess.getDouble(jp, "avg_cost") ?: 0.0
            db.executeSql(
                "UPDATE products SET price=?, avg_cost=?, category_id=?, barcode=?, updated_at=? WHERE id=?",
                harga, hpp, JsonAccess.getLong(jp, "category_id"),
                JsonAccess.getTrimmedString(jp, "barcode"), now, id)
            (result as Ref.IntRef).element++
        }
        // This runs after the loop, even when rows is empty, and renames every remaining
        // stock_init move, so the next opening-stock sum starts from zero.
        importer.app.database.executeSql("UPDATE stock_moves SET type='stock_init_old' WHERE type='stock_init'")
        // Settings keys matching the LIKE pattern 'stock_initial_%' are deleted, and this call's
        // result is returned.
        return importer.app.database.executeSql("DELETE FROM settings WHERE key LIKE 'stock_initial_%'")
    }
}
