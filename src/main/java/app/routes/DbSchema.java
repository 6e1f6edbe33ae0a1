/*
 * Defines the SQLite schema for a store's sales, purchases, payments, expenses and stock, plus the
 * reference data that is seeded into it. The create statements use IF NOT EXISTS and can run again
 * without error. The deposit, catalog and purchase lists alter and backfill tables that must
 * already exist. A static block derives the permission code list from permissionDefs and builds
 * defaultSettings. seedDefaultSettings then writes any of those settings whose key the settings
 * table lacks. All state is static and final, and the seeding method is the only member here that
 * executes statements.
 */
package app.routes;

import app.actions.DatabaseHelper;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import app.core.DbMapUtils;
import kotlin.Triple;
import kotlin.Pair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Has only static members, so it is used through the class name rather than through instances.
 */
public abstract class DbSchema {
    /** Inserts every default setting whose key is not yet present in the settings table. */
    public static void seedDefaultSettings(DatabaseHelper db) {
        // Reads every existing key in one query so the loop below can test membership in memory
        // instead of querying once per default; the cast assumes the helper hands back an
        // ArrayList of column-name-to-text maps.
        ArrayList<Map<String, String>> rows = (ArrayList) db.query("SELECT key FROM settings");
        // Sizes the list to the row count; the 10 is only the fallback for inputs that are not a
        // Collection.
        List keys = new ArrayList(CollectionsKt.collectionSizeOrDefault(rows, 10));
        Iterator it = rows.iterator();
        while (it.hasNext()) {
            keys.add(DbMapUtils.getString("key", (Map) it.next()));
        }
        // A set makes each contains check constant time, and any duplicate keys collapse, which
        // cannot matter since settings.key is the primary key.
        Set existingKeys = CollectionsKt.toSet(keys);
        // defaultSettings is a LinkedHashMap, so missing keys are inserted in the order they are
        // declared in the static block below.
        Iterator entryIterator = defaultSettings.entrySet().iterator();
        while (entryIterator.hasNext()) {
            Map.Entry entry = (Map.Entry) entryIterator.next();
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            // Only absent keys are written, so a value already stored is never reset to its
            // default; for example, a custom receipt_footer is skipped.
            if (!existingKeys.contains(key)) {
                // OR IGNORE turns the insert into a no-op if the key has appeared since the SELECT
                // above ran, so a repeated seed does not fail on the primary key.
                db.insert("INSERT OR IGNORE INTO settings(key, value) VALUES(?,?)", key, value);
            }
        }
    }

    /**
     * Nineteen tables: every table created in createTableStatements except sessions, plus
     * customer_deposits, which is created by depositStatements instead.
     */
    public static final List<String> tableNames = CollectionsKt.listOf("settings", "users", "permissions", "categories", "products", "customers", "suppliers", "sales", "sale_items", "receivable_payments", "purchases", "purchase_items", "payable_payments", "expense_categories", "expenses", "stock_adjustments", "stock_moves", "activity_log", "customer_deposits");

    /**
     * Twelve tables, each of which declares an is_demo INTEGER NOT NULL DEFAULT 0 column; tables
     * without that column, such as products, categories, settings and users, are not listed.
     */
    public static final List<String> demoTableNames = CollectionsKt.listOf("customers", "suppliers", "sales", "sale_items", "receivable_payments", "purchases", "purchase_items", "payable_payments", "expenses", "stock_adjustments", "stock_moves", "customer_deposits");

    /**
     * Tables come before the indexes that reference them, and moving an index above its table
     * would make that statement fail. Amounts such as price, subtotal and grand_total are INTEGER,
     * while averaged costs (avg_cost, cogs, unit_cost) are REAL so they keep fractions. COLLATE
     * NOCASE on the unique names makes 'Sugar' and 'sugar' collide. A CREATE ... IF NOT EXISTS
     * never changes a table that already exists, so new columns for existing databases go through
     * the ALTER lists below.
     */
    public static final List<String> createTableStatements = CollectionsKt.listOf(
            "CREATE TABLE IF NOT EXISTS settings(key TEXT PRIMARY KEY, value TEXT)",
            "CREATE TABLE IF NOT EXISTS users(id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT NOT NULL UNIQUE COLLATE NOCASE,\n            name TEXT NOT NULL, role TEXT NOT NULL DEFAULT 'admin', pass_hash TEXT NOT NULL, active INTEGER NOT NULL DEFAULT 1,\n            created_at INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS sessions(token TEXT PRIMARY KEY, user_id INTEGER NOT NULL, created_at INTEGER NOT NULL, last_seen INTEGER NOT NULL)",
            "CREATE TABLE IF NOT EXISTS permissions(code TEXT PRIMARY KEY, allowed INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS categories(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL UNIQUE COLLATE NOCASE, sort INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS products(id INTEGER PRIMARY KEY AUTOINCREMENT, code TEXT NOT NULL UNIQUE COLLATE NOCASE, barcode TEXT,\n            name TEXT NOT NULL, category_id INTEGER, price INTEGER NOT NULL DEFAULT 0, avg_cost REAL NOT NULL DEFAULT 0,\n            stock INTEGER NOT NULL DEFAULT 0, image TEXT, best INTEGER NOT NULL DEFAULT 0, active INTEGER NOT NULL DEFAULT 1,\n            created_at INTEGER NOT NULL DEFAULT 0, updated_at INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS customers(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, category TEXT NOT NULL DEFAULT 'Reseller',\n            phone TEXT, address TEXT, note TEXT, active INTEGER NOT NULL DEFAULT 1, created_at INTEGER NOT NULL DEFAULT 0,\n            is_demo INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS suppliers(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL UNIQUE COLLATE NOCASE, phone TEXT,\n            created_at INTEGER NOT NULL DEFAULT 0, is_demo INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS sales(id INTEGER PRIMARY KEY AUTOINCREMENT, no TEXT NOT NULL UNIQUE, date TEXT NOT NULL,\n            created_at INTEGER NOT NULL, user_id INTEGER, user_name TEXT, customer_id INTEGER, customer_name TEXT,\n            customer_category TEXT, subtotal INTEGER NOT NULL DEFAULT 0, item_discount INTEGER NOT NULL DEFAULT 0,\n            disc_type TEXT, disc_value REAL NOT NULL DEFAULT 0, total_discount INTEGER NOT NULL DEFAULT 0,\n            shipping INTEGER NOT NULL DEFAULT 0, shipping_by TEXT NOT NULL DEFAULT 'customer', grand_total INTEGER NOT NULL DEFAULT 0,\n            net_sales INTEGER NOT NULL DEFAULT 0, cogs REAL NOT NULL DEFAULT 0, method TEXT NOT NULL DEFAULT 'cash',\n            paid_amount INTEGER NOT NULL DEFAULT 0, cash_received INTEGER NOT NULL DEFAULT 0, change_amount INTEGER NOT NULL DEFAULT 0,\n            balance_due INTEGER NOT NULL DEFAULT 0, note TEXT, status TEXT NOT NULL DEFAULT 'done', void_reason TEXT,\n            voided_at INTEGER, voided_by TEXT, is_demo INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS sale_items(id INTEGER PRIMARY KEY AUTOINCREMENT, sale_id INTEGER NOT NULL, product_id INTEGER,\n            code TEXT, name TEXT, qty INTEGER NOT NULL, price INTEGER NOT NULL, disc_type TEXT, disc_value REAL NOT NULL DEFAULT 0,\n            discount INTEGER NOT NULL DEFAULT 0, line_total INTEGER NOT NULL DEFAULT 0, unit_cost REAL NOT NULL DEFAULT 0,\n            is_demo INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS receivable_payments(id INTEGER PRIMARY KEY AUTOINCREMENT, sale_id INTEGER NOT NULL, customer_id INTEGER,\n            date TEXT NOT NULL, created_at INTEGER NOT NULL, amount INTEGER NOT NULL, method TEXT NOT NULL DEFAULT 'cash', note TEXT,\n            user_name TEXT, is_demo INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS purchases(id INTEGER PRIMARY KEY AUTOINCREMENT, no TEXT NOT NULL UNIQUE, date TEXT NOT NULL,\n            created_at INTEGER NOT NULL, user_id INTEGER, user_name TEXT, supplier_id INTEGER, supplier_name TEXT,\n            subtotal INTEGER NOT NULL DEFAULT 0, discount_total INTEGER NOT NULL DEFAULT 0, shipping INTEGER NOT NULL DEFAULT 0,\n            grand_total INTEGER NOT NULL DEFAULT 0, method TEXT NOT NULL DEFAULT 'cash', paid_amount INTEGER NOT NULL DEFAULT 0,\n            balance_due INTEGER NOT NULL DEFAULT 0, note TEXT, status TEXT NOT NULL DEFAULT 'done', void_reason TEXT,\n            voided_at INTEGER, voided_by TEXT, is_demo INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS purchase_items(id INTEGER PRIMARY KEY AUTOINCREMENT, purchase_id INTEGER NOT NULL, product_id INTEGER,\n            code TEXT, name TEXT, qty INTEGER NOT NULL, price INTEGER NOT NULL, disc_pct REAL NOT NULL DEFAULT 0,\n            unit_cost REAL NOT NULL DEFAULT 0, line_total INTEGER NOT NULL DEFAULT 0, is_demo INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS payable_payments(id INTEGER PRIMARY KEY AUTOINCREMENT, purchase_id INTEGER NOT NULL, supplier_id INTEGER,\n            date TEXT NOT NULL, created_at INTEGER NOT NULL, amount INTEGER NOT NULL, method TEXT NOT NULL DEFAULT 'cash', note TEXT,\n            user_name TEXT, is_demo INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS expense_categories(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL UNIQUE COLLATE NOCASE,\n            sort INTEGER NOT NULL DEFAULT 0, system INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS expenses(id INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT NOT NULL, created_at INTEGER NOT NULL,\n            category_id INTEGER, category_name TEXT, amount INTEGER NOT NULL, note TEXT, source TEXT NOT NULL DEFAULT 'manual',\n            ref_id INTEGER, user_name TEXT, is_demo INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS stock_adjustments(id INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT NOT NULL, created_at INTEGER NOT NULL,\n            product_id INTEGER NOT NULL, before INTEGER NOT NULL, counted INTEGER NOT NULL, diff INTEGER NOT NULL, reason TEXT,\n            note TEXT, user_name TEXT, is_demo INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS stock_moves(id INTEGER PRIMARY KEY AUTOINCREMENT, product_id INTEGER NOT NULL, date TEXT NOT NULL,\n            created_at INTEGER NOT NULL, type TEXT NOT NULL, qty INTEGER NOT NULL, stock_after INTEGER NOT NULL DEFAULT 0,\n            unit_cost REAL NOT NULL DEFAULT 0, ref TEXT, user_name TEXT, is_demo INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS activity_log(id INTEGER PRIMARY KEY AUTOINCREMENT, created_at INTEGER NOT NULL, user_id INTEGER,\n            user_name TEXT, action TEXT NOT NULL, detail TEXT)",
            "CREATE INDEX IF NOT EXISTS idx_sales_date ON sales(date)",
            "CREATE INDEX IF NOT EXISTS idx_sales_customer ON sales(customer_id)",
            "CREATE INDEX IF NOT EXISTS idx_sale_items_sale ON sale_items(sale_id)",
            "CREATE INDEX IF NOT EXISTS idx_sale_items_product ON sale_items(product_id)",
            "CREATE INDEX IF NOT EXISTS idx_rp_sale ON receivable_payments(sale_id)",
            "CREATE INDEX IF NOT EXISTS idx_rp_date ON receivable_payments(date)",
            "CREATE INDEX IF NOT EXISTS idx_purchases_date ON purchases(date)",
            "CREATE INDEX IF NOT EXISTS idx_purchases_supplier ON purchases(supplier_id)",
            "CREATE INDEX IF NOT EXISTS idx_pi_purchase ON purchase_items(purchase_id)",
            "CREATE INDEX IF NOT EXISTS idx_pi_product ON purchase_items(product_id)",
            "CREATE INDEX IF NOT EXISTS idx_pp_purchase ON payable_payments(purchase_id)",
            "CREATE INDEX IF NOT EXISTS idx_pp_date ON payable_payments(date)",
            "CREATE INDEX IF NOT EXISTS idx_expenses_date ON expenses(date)",
            "CREATE INDEX IF NOT EXISTS idx_expenses_ref ON expenses(source, ref_id)",
            "CREATE INDEX IF NOT EXISTS idx_adj_date ON stock_adjustments(date)",
            "CREATE INDEX IF NOT EXISTS idx_moves_product ON stock_moves(product_id, created_at)",
            "CREATE INDEX IF NOT EXISTS idx_activity_time ON activity_log(created_at)",
            "CREATE INDEX IF NOT EXISTS idx_sessions_user ON sessions(user_id)",
            "CREATE INDEX IF NOT EXISTS idx_products_category ON products(category_id)");

    /**
     * The table and the index can run repeatedly, but SQLite's ALTER TABLE ADD COLUMN has no IF
     * NOT EXISTS form and raises a duplicate column error when deposit_used already exists. The
     * ALTER also needs the sales table from createTableStatements, so this list can only succeed
     * after that one has run.
     */
    public static final List<String> depositStatements = CollectionsKt.listOf(
            "CREATE TABLE IF NOT EXISTS customer_deposits(id INTEGER PRIMARY KEY AUTOINCREMENT, customer_id INTEGER NOT NULL,\n            date TEXT NOT NULL, created_at INTEGER NOT NULL, type TEXT NOT NULL, amount INTEGER NOT NULL, method TEXT,\n            sale_id INTEGER, note TEXT, user_name TEXT, is_demo INTEGER NOT NULL DEFAULT 0)",
            "CREATE INDEX IF NOT EXISTS idx_deposits_customer ON customer_deposits(customer_id)",
            "ALTER TABLE sales ADD COLUMN deposit_used INTEGER NOT NULL DEFAULT 0");

    /**
     * SQLite rejects ADD COLUMN with NOT NULL unless a non-null default is given, which is why
     * catalog_off and min_stock carry DEFAULT 0 while the other four columns stay nullable.
     * Existing products therefore get 0 or NULL, and each ALTER fails if its column is already
     * present.
     */
    public static final List<String> catalogStatements = CollectionsKt.listOf(
            "ALTER TABLE products ADD COLUMN catalog_code TEXT",
            "ALTER TABLE products ADD COLUMN catalog_price INTEGER",
            "ALTER TABLE products ADD COLUMN catalog_rev INTEGER",
            "ALTER TABLE products ADD COLUMN catalog_off INTEGER NOT NULL DEFAULT 0",
            "ALTER TABLE products ADD COLUMN min_stock INTEGER NOT NULL DEFAULT 0",
            "ALTER TABLE products ADD COLUMN unit TEXT");

    /**
     * Order matters: the eight ALTERs add the columns that the two UPDATEs then read and write.
     * The first UPDATE converts item rows that only have the old disc_pct; for example, qty 3,
     * price 10000 and line_total 27000 give discount = MAX(0, 30000 - 27000) = 3000, and the
     * disc_type IS NULL guard skips rows already converted. The second copies discount_total into
     * item_discount only while item_discount is still 0, so a total of 5000 is copied once and a
     * later run changes nothing.
     */
    public static final List<String> purchaseMigrations = CollectionsKt.listOf(
            "ALTER TABLE purchases ADD COLUMN item_discount INTEGER NOT NULL DEFAULT 0",
            "ALTER TABLE purchases ADD COLUMN disc_type TEXT",
            "ALTER TABLE purchases ADD COLUMN disc_value REAL NOT NULL DEFAULT 0",
            "ALTER TABLE purchases ADD COLUMN total_discount INTEGER NOT NULL DEFAULT 0",
            "ALTER TABLE purchase_items ADD COLUMN disc_type TEXT",
            "ALTER TABLE purchase_items ADD COLUMN disc_value REAL NOT NULL DEFAULT 0",
            "ALTER TABLE purchase_items ADD COLUMN discount INTEGER NOT NULL DEFAULT 0",
            "ALTER TABLE purchase_items ADD COLUMN alloc_discount INTEGER NOT NULL DEFAULT 0",
            "UPDATE purchase_items SET disc_type='pct', disc_value=disc_pct, discount=MAX(0, qty*price - line_total)\n            WHERE disc_pct > 0 AND disc_type IS NULL",
            "UPDATE purchases SET item_discount=discount_total WHERE item_discount=0 AND discount_total>0");

    /**
     * Each Triple is (permission code, label, flag); the first eight entries carry TRUE and the
     * last four FALSE. The codes, in this order, become permissionCodes in the static block.
     */
    public static final List<Triple<String, String, Boolean>> permissionDefs = CollectionsKt.listOf(new Triple("sale", "Penjualan (kasir)", Boolean.TRUE), new Triple("sale_credit", "Jual kredit / DP", Boolean.TRUE), new Triple("sale_void", "Batalkan penjualan", Boolean.TRUE), new Triple("receivable_pay", "Terima pembayaran piutang", Boolean.TRUE), new Triple("purchase", "Pembelian", Boolean.TRUE), new Triple("purchase_void", "Batalkan pembelian", Boolean.TRUE), new Triple("stock_adjust", "Koreksi stok", Boolean.TRUE), new Triple("customers", "Tambah/edit pelanggan", Boolean.TRUE), new Triple("products", "Tambah/edit/hapus barang", Boolean.FALSE), new Triple("expenses", "Pengeluaran", Boolean.FALSE), new Triple("reports", "Dashboard & laporan (laba)", Boolean.FALSE), new Triple("payable_pay", "Bayar hutang supplier", Boolean.FALSE));

    /**
     * Assigned in the static block rather than inline because it is derived from permissionDefs.
     */
    public static final ArrayList<String> permissionCodes;
    public static final List<String> expenseCategoryNames = CollectionsKt.listOf("Sewa", "Listrik/Air", "Gaji", "Transport", "Pulsa/Internet", "Ongkos Kirim", "Lain-lain");
    /**
     * The first name, Reseller, matches the DEFAULT of customers.category, and the whole list is
     * also stored as the customer_categories setting.
     */
    public static final List<String> customerCategoryNames = CollectionsKt.listOf("Reseller", "Marketer", "Agen", "Sub Agen", "Distributor");
    /**
     * A LinkedHashMap, so iteration, and therefore seeding, follows declaration order; every value
     * is a string, numbers included, to fit the TEXT value column.
     */
    public static final LinkedHashMap<String, String> defaultSettings;

    static {
        // Static initializers run in textual order, so permissionDefs and customerCategoryNames,
        // declared above this block, are already set here; moving either one below the block would
        // leave it null at this point.
        List<Triple<String, String, Boolean>> defs = permissionDefs;
        // Maps each definition to its code; for example, ("sale", "Penjualan (kasir)", TRUE)
        // yields "sale", giving twelve codes in definition order.
        List list = new ArrayList(CollectionsKt.collectionSizeOrDefault(defs, 10));
        Iterator it = defs.iterator();
        while (it.hasNext()) {
            list.add((String) ((Triple) it.next()).getFirst());
        }
        // The cast holds because the list was created as an ArrayList.
        permissionCodes = (ArrayList) list;
        // customer_categories is built with joinToString using a newline separator and limit -1,
        // which means no truncation, so the "..." marker is never applied; the result is Reseller,
        // Marketer, Agen, Sub Agen and Distributor on separate lines. wa_receipt_message holds
        // brace-delimited placeholders such as {no} and {total}, and numeric defaults such as
        // printer_width "32" are stored as plain strings.
        defaultSettings = MapsKt.linkedMapOf(new Pair("store_name", ""), new Pair("store_address", ""), new Pair("store_phone", ""), new Pair("store_logo", ""), new Pair("receipt_footer", "Terima kasih"), new Pair("doi_threshold", "7"), new Pair("order_days", "7"), new Pair("bad_stock_days", "45"), new Pair("overstock_days", "30"), new Pair("printer_address", ""), new Pair("printer_name", ""), new Pair("printer_width", "32"), new Pair("setup_done", "0"), new Pair("demo_loaded", "0"), new Pair("license_status", ""), new Pair("license_key", ""), new Pair("license_name", ""), new Pair("last_license_sync", "0"), new Pair("max_seen_time", "0"), new Pair("clock_warning", "0"), new Pair("server_price", ""), new Pair("latest_version", ""), new Pair("min_version", ""), new Pair("download_url", ""), new Pair("drive_auto", "1"), new Pair("drive_wifi_only", "0"), new Pair("drive_time", "21:00"), new Pair("drive_last_backup", ""), new Pair("receipt_show_address", "1"), new Pair("receipt_show_phone", "1"), new Pair("receipt_show_logo", "1"), new Pair("wa_receipt_message", "Halo {pelanggan} \ud83d\udc4b\nTerima kasih sudah berbelanja di *{toko}* \ud83d\ude4f\nBerikut kami kirimkan nota belanja Anda:\n\ud83e\uddfe No. Nota: {no}\n\ud83d\udcc5 {tanggal}\n\ud83d\udcb0 Total: {total}\n\nSemoga produknya bermanfaat. Sampai jumpa kembali! \ud83d\ude0a"), new Pair("allow_negative_stock", "0"), new Pair("stock_notify", "1"), new Pair("customer_categories", CollectionsKt.joinToString(customerCategoryNames, "\n", "", "", -1, "...", null)), new Pair("catalog_version", "0"), new Pair("catalog_latest", "0"), new Pair("catalog_notify", "1"), new Pair("catalog_ignored", ""), new Pair("catalog_linked", "0"), new Pair("catalog_enabled", "1"));
    }
}
