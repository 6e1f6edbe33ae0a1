/*
 * Builds the app's shared database controller: it owns the SQLite helper, a reentrant lock that
 * wraps every write in one transaction, typed readers over the settings table, and every service
 * object, each of which gets a reference back to this instance. Construction runs in order: the
 * scheduler and services are created first, then the init block ensures the data directory,
 * migrates the schema to user_version 4, runs a startup task and may import bundled seed products.
 * startSync later starts the local HTTP server on port 5000 and periodic syncing.
 */
package app.routes

import android.database.sqlite.SQLiteDatabase
import app.actions.AppInfoRegistry
import app.actions.DataWriteTask
import app.actions.BackgroundAction
import app.actions.DatabaseHelper
import app.core.DbMapUtils
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Controller utama yang mengelola status DB, pengaturan (setting), dan layanan-layanan inti (service) aplikasi.
 */
class AppDatabase(@JvmField val database: DatabaseHelper, @JvmField val storage: AppInfoRegistry) {

    /**
     * Volatile so other threads see the server once startSync publishes it; null means syncing has
     * not started.
     */
    @JvmField
    @Volatile var server: LocalHttpServer? = null

    val dbLock = ReentrantLock()
    /**
     * Holds dbLock for the whole transaction, so callers on other threads wait. If task throws,
     * setTransactionSuccessful is skipped, endTransaction rolls the work back, and the exception
     * reaches the caller; otherwise the result is returned after the commit.
     */
    fun <T> runInTransaction(task: () -> T): T = dbLock.withLock {
        val handle = database.sqliteDatabase as SQLiteDatabase
        handle.beginTransaction()
        try {
            val result = task()
            handle.setTransactionSuccessful()
            result
        } finally {
            handle.endTransaction()
        }
    }

    /**
     * Starts from the value held by LicenseVerifier.jsonCodec and may be replaced from any thread.
     */
    @Volatile var defaultName: String = LicenseVerifier.jsonCodec.value as String

    @JvmField
    val scheduler = LicenseManager(this)

    /**
     * Returns null when no row has this key; otherwise the value column of the first matching row.
     */
    fun getSetting(key: String): String? =
        DbMapUtils.queryRow(database, "SELECT value FROM settings WHERE key=?", key)?.let { row ->
            DbMapUtils.getString("value", row)
        }

    fun saveSetting(key: String, value: String) {
        // The write runs as a task inside runInTransaction, so it holds dbLock and commits or
        // rolls back as one unit.
        runInTransaction(BackgroundAction(this, key, value, 7))
    }

    /**
     * True only for the exact string "1"; a missing row or any other value counts as not done.
     */
    fun isSetupDone() = getSetting("setup_done") == "1"

    fun currentTime(): Long = System.currentTimeMillis()

    fun recordEvent(user: CurrentUser?, event: String, detail: String) {
        runInTransaction(DataWriteTask(this, user, event, detail as Any, 4))
    }

    /**
     * Synchronized with the null check so two concurrent calls cannot start two servers. server is
     * assigned only after start returns, so if start throws it stays null and a later call tries
     * again.
     */
    @Synchronized
    fun startSync() {
        if (server != null) return
        val httpServer = LocalHttpServer(this)
        httpServer.start(5000, false)
        server = httpServer
        LicenseManager.syncPeriodically(scheduler, false)
    }

    fun getImagesDir(): File = File(storage.dataDir as File, "images")

    /**
     * Accepts a comma decimal: " 12,5 " becomes 12.5; a missing or unparseable value gives
     * fallback.
     */
    fun getDoubleSetting(key: String, fallback: Double): Double = getSetting(key)?.trim()?.replace(',', '.')?.toDoubleOrNull() ?: fallback

    /**
     * Tries a whole number first, then a decimal truncated toward zero: "12.7" gives 12; anything
     * else gives fallback.
     */
    fun getLongSetting(key: String, fallback: Long): Long = getSetting(key)?.trim()?.toLongOrNull() ?: getSetting(key)?.trim()?.toDoubleOrNull()?.toLong() ?: fallback

    /** Cek apakah fitur katalog diaktifkan. Default: aktif. */
    fun isCatalogEnabled(): Boolean = getSetting("catalog_enabled") != "0"

    /** Path URL gambar dari nama file tersimpan; null bila kosong. */
    companion object {
        /**
         * For example "a.jpg" becomes "/img/a.jpg"; the saved name is inserted unchanged.
         */
        @JvmStatic
        fun imageUrl(saved: String?): String? = if (saved.isNullOrBlank()) null else "/img/${saved}"
    }

    /**
     * These fields are initialized in declaration order, all before the init block below, so every
     * service exists, but the database has not been migrated yet when its constructor runs.
     */
    @JvmField val backups = ApiRouter(this, 2)
    @JvmField val purchases  = PurchaseService(this, 0)
    @JvmField val inventoryStore  = StockImporter(this)
    @JvmField val sessions      = ApiRouter(this, 0)
    @JvmField val reportStore     = ApiRouter(this, 3)
    @JvmField val ledger     = ApiRouter(this, 3)
    @JvmField val orderStore      = ApiRouter(this, 1)
    @JvmField val syncStore = StoreService(this)
    @JvmField val backupStore    = ApiRouter(this, 2)
    /**
     * Of the five key sets, the second and third differ by the drive_* keys (second only) and
     * store_logo (third only); the fourth and fifth are subsets of the second.
     */
    @JvmField
    val prefs           = SetupService(
        this,
        setOf("license_key"),
        setOf(
            "store_name", "store_address", "store_phone", "receipt_footer",
            "doi_threshold", "order_days", "bad_stock_days", "overstock_days", "printer_address",
            "printer_name", "printer_width", "drive_auto", "drive_wifi_only", "drive_time", "drive_last_backup",
            "support_wa", "receipt_show_address", "receipt_show_phone", "receipt_show_logo",
            "wa_receipt_message", "allow_negative_stock", "catalog_notify", "stock_notify"
        ),
        setOf(
            "store_name", "store_address", "store_phone", "store_logo", "receipt_footer",
            "printer_address", "printer_name", "printer_width", "doi_threshold", "order_days", "bad_stock_days",
            "overstock_days", "support_wa", "receipt_show_address", "receipt_show_phone", "receipt_show_logo",
            "wa_receipt_message", "allow_negative_stock", "catalog_notify", "stock_notify"
        ),
        setOf(
            "drive_auto", "drive_wifi_only", "receipt_show_address", "receipt_show_phone",
            "receipt_show_logo", "allow_negative_stock", "catalog_notify", "stock_notify"
        ),
        setOf("doi_threshold", "order_days", "bad_stock_days", "overstock_days", "printer_width")
    )
    @JvmField val products       = ProductContext(this)
    @JvmField val demoLoader   = DemoDataLoader(this)
    @JvmField val sales    = DemoDataLoader(this)
    @JvmField val cashStore       = ProductContext(this)
    @JvmField val router      = ApiRouter(this, 0)

    
    init {
        

        // Pastikan direktori data aplikasi ada
        (storage.dataDir as File).mkdirs()

        val now = System.currentTimeMillis()

        DbSchema.createTableStatements

        // Migrasi skema bila user_version masih di bawah 4
        val version = DbMapUtils.queryLong(database, "PRAGMA user_version").toInt()
        // A fresh SQLite database reports user_version 0, so it also takes this path. The
        // migration runs directly on the handle, not through runInTransaction.
        if (version < 4) {
            val migration = DatabaseMigration(version, database)
            val handle = database.sqliteDatabase as SQLiteDatabase
            handle.beginTransaction()
            try {
                migration.migrate()
                handle.setTransactionSuccessful()
            } finally {
                handle.endTransaction()
            }
            // Set only after the migration commits; if migrate throws, the constructor fails and
            // the version stays unchanged, so the next start retries.
            database.executeSql("PRAGMA user_version = 4")
        }

        runInTransaction(RepositoryTask(this, now, 2))

        // --- seed produk: impor sekali bila setup selesai dan katalog belum ter-link ---
        if (isSetupDone() && getSetting("catalog_linked") != "1") {
            // A missing resource yields null and the import is skipped.
            val seedBody = AppDatabase::class.java
                .getResourceAsStream("/seed/products.json")?.use { input ->
                    input.readNBytes(Int.MAX_VALUE).toString(Charsets.UTF_8)
                }
            // The top-level JSON must be an array; any other element makes the cast throw during
            // construction.
            val seedArray = seedBody?.let { text ->
                Json.Default.parseToJsonElement(text)
            }?.let { element -> element as JsonArray }
            if (seedArray != null) {
                runInTransaction(DbTask(products, seedArray, now, 2))
            }
        }

    }
}
