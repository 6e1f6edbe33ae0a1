package app.routes

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.database.sqlite.SQLiteDatabase
import android.os.BaseBundle
import android.util.Log
import android.util.SparseIntArray
import common.badRequest
import common.jsonArray
import common.jsonLong
import common.jsonString
import common.notFound
import common.queryLong
import common.queryOne
import common.rowLong
import common.rowString
import common.toJsonObject
import data.RestoreTask
import data.RootHandler
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.lang.reflect.InvocationTargetException
import java.net.URLDecoder
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Collections
import java.util.Locale
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import java.util.regex.Matcher
import java.util.regex.Pattern

// Shared implementation; what primary and secondary hold depends on type.
class ApiRouter : E.b_2, D.g_2, i0.d_2, z.b_2 {

    val type: Int
    var primary: Any? = null
    var secondary: Any? = null

    constructor(app: App, type: Int) {
        this.type = type
        when (type) {
            1 -> {
                primary = app
                secondary = ConcurrentHashMap<Any?, Any?>()
            }
            2 -> {
                primary = app
                secondary = setOf(
                    "device_code", "install_at", "trial_end", "license_key", "license_name",
                    "license_status", "last_license_sync", "max_seen_time", "clock_warning",
                    "server_price", "latest_version", "min_version", "download_url", "update_info",
                )
            }
            3 -> {
                primary = app
                secondary = mapOf(
                    "name" to "c.name COLLATE NOCASE",
                    "total" to "total DESC, c.name COLLATE NOCASE",
                    "last" to "last_sale_at IS NULL, last_sale_at DESC, c.name COLLATE NOCASE",
                    "balance" to "balance DESC, c.name COLLATE NOCASE",
                    "" to "trx_count DESC, c.name COLLATE NOCASE",
                )
            }
            else -> {
                primary = app
                secondary = ArrayList<Route>()
                val publicAccess = Access.PUBLIC
                addGetRoute(this, "/app", publicAccess, null, CoreHandlers(app, 0), 4)
                addPostRoute(this, "/setup/store", publicAccess, null, CatalogHandlers(app, 21), 12)
                addPostRoute(this, "/setup/logo", publicAccess, null, CustomerHandlers(app, 3), 12)
                addPostRoute(this, "/setup/owner", publicAccess, null, CustomerHandlers(app, 15), 12)
                addPostRoute(this, "/setup/finish", publicAccess, null, CustomerHandlers(app, 27), 12)
                addPostRoute(this, "/setup/demo", publicAccess, null, LedgerHandlers(app, 9), 12)
                val ownerAccess = Access.OWNER
                addPostRoute(this, "/demo/selesai", ownerAccess, null, LedgerHandlers(app, 22), 12)
                addPostRoute(this, "/login", publicAccess, null, CoreHandlers(app, 2), 12)
                addPostRoute(this, "/logout", null, null, CoreHandlers(app, 14), 14)
                addGetRoute(this, "", null, null, RootHandler(5), 6)
                addPutRoute(this, "/me/password", null, CoreHandlers(app, 22), 14)
                addGetRoute(this, "/products", null, null, CatalogHandlers(app, 7), 6)
                addGetRoute(this, "/products/barcode/:code", null, null, CatalogHandlers(app, 12), 6)
                addGetRoute(this, "/products/:id", null, null, CatalogHandlers(app, 13), 6)
                addPostRoute(this, "/products", null, "products", CatalogHandlers(app, 14), 10)
                addPutRoute(this, "/products/:id", "products", CatalogHandlers(app, 16), 10)
                addDeleteRoute(this, "/products/:id", "products", CatalogHandlers(app, 17), 10)
                addPostRoute(this, "/products/bulk-delete", null, "products", CatalogHandlers(app, 18), 10)
                addGetRoute(this, "/catalog/preview", null, "products", CatalogHandlers(app, 19), 2)
                addPostRoute(this, "/catalog/apply", null, "products", CatalogHandlers(app, 20), 10)
                addPostRoute(this, "/products/:id/image", null, "products", CatalogHandlers(app, 22), 10)
                addGetRoute(this, "/categories", null, null, CatalogHandlers(app, 23), 6)
                addPostRoute(this, "/categories", null, "products", CatalogHandlers(app, 24), 10)
                addPutRoute(this, "/categories/:id", "products", CatalogHandlers(app, 25), 10)
                addDeleteRoute(this, "/categories/:id", "products", CatalogHandlers(app, 27), 10)
                addGetRoute(this, "/customer-categories", null, null, CatalogHandlers(app, 28), 6)
                addPostRoute(this, "/customer-categories", null, "customers", CatalogHandlers(app, 29), 10)
                addPutRoute(this, "/customer-categories", "customers", CustomerHandlers(app, 0), 10)
                addDeleteRoute(this, "/customer-categories", "customers", CustomerHandlers(app, 1), 10)
                addGetRoute(this, "/customers", null, null, CustomerHandlers(app, 2), 6)
                addGetRoute(this, "/customers/:id", null, null, CustomerHandlers(app, 4), 6)
                addGetRoute(this, "/customers/:id/deposits", null, null, CustomerHandlers(app, 5), 6)
                addPostRoute(this, "/customers/:id/deposits", null, "receivable_pay", CustomerHandlers(app, 6), 2)
                addGetRoute(this, "/customers/:id/products", null, null, CustomerHandlers(app, 8), 6)
                addGetRoute(this, "/customers/:id/sales", null, null, CustomerHandlers(app, 9), 6)
                addPostRoute(this, "/customers", null, "customers", CustomerHandlers(app, 10), 10)
                addPutRoute(this, "/customers/:id", "customers", CustomerHandlers(app, 11), 10)
                addDeleteRoute(this, "/customers/:id", "customers", CustomerHandlers(app, 12), 10)
                addGetRoute(this, "/suppliers", null, null, CustomerHandlers(app, 13), 6)
                addPutRoute(this, "/suppliers/:id", "purchase", CustomerHandlers(app, 14), 10)
                addPostRoute(this, "/sales", null, "sale", CustomerHandlers(app, 16), 2)
                addGetRoute(this, "/sales", null, null, CustomerHandlers(app, 17), 6)
                addGetRoute(this, "/sales/:id", null, null, CustomerHandlers(app, 19), 6)
                addPostRoute(this, "/sales/:id/void", null, "sale_void", CustomerHandlers(app, 20), 2)
                addGetRoute(this, "/sales/:id/escpos", null, null, CustomerHandlers(app, 21), 6)
                addGetRoute(this, "/sales/:id/receipt", null, null, CustomerHandlers(app, 22), 6)
                addGetRoute(this, "/purchases/suggest", null, "purchase", CustomerHandlers(app, 23), 2)
                addPostRoute(this, "/purchases", null, "purchase", CustomerHandlers(app, 24), 2)
                addGetRoute(this, "/purchases", null, "purchase", CustomerHandlers(app, 25), 2)
                addGetRoute(this, "/purchases/:id", null, "purchase", CustomerHandlers(app, 26), 2)
                addPostRoute(this, "/purchases/:id/void", null, "purchase_void", CustomerHandlers(app, 28), 2)
                addGetRoute(this, "/receivables", null, null, LedgerHandlers(app, 0), 6)
                addGetRoute(this, "/receivables/payments", null, null, LedgerHandlers(app, 1), 6)
                addPostRoute(this, "/receivables/pay", null, "receivable_pay", LedgerHandlers(app, 2), 2)
                addPostRoute(this, "/receivables/payments/:id/void", null, "receivable_pay", LedgerHandlers(app, 3), 2)
                addGetRoute(this, "/payables", null, null, LedgerHandlers(app, 4), 6)
                addGetRoute(this, "/payables/payments", null, null, LedgerHandlers(app, 5), 6)
                addPostRoute(this, "/payables/pay", null, "payable_pay", LedgerHandlers(app, 6), 2)
                addPostRoute(this, "/payables/payments/:id/void", null, "payable_pay", LedgerHandlers(app, 7), 2)
                addPostRoute(this, "/stock/adjust", null, "stock_adjust", LedgerHandlers(app, 8), 2)
                addGetRoute(this, "/stock/adjustments", null, "stock_adjust", LedgerHandlers(app, 11), 2)
                addGetRoute(this, "/stock/moves", null, "stock_adjust", LedgerHandlers(app, 12), 2)
                addGetRoute(this, "/expenses", null, "expenses", LedgerHandlers(app, 13), 2)
                addPostRoute(this, "/expenses", null, "expenses", LedgerHandlers(app, 14), 2)
                addPutRoute(this, "/expenses/:id", "expenses", LedgerHandlers(app, 15), 2)
                addDeleteRoute(this, "/expenses/:id", "expenses", LedgerHandlers(app, 16), 2)
                addGetRoute(this, "/expense-categories", null, null, LedgerHandlers(app, 17), 6)
                addPostRoute(this, "/expense-categories", null, "expenses", LedgerHandlers(app, 18), 10)
                addPutRoute(this, "/expense-categories/:id", "expenses", LedgerHandlers(app, 19), 10)
                addDeleteRoute(this, "/expense-categories/:id", "expenses", LedgerHandlers(app, 20), 10)
                addGetRoute(this, "/dashboard", null, "reports", LedgerHandlers(app, 23), 2)
                addGetRoute(this, "/dashboard/chart", null, "reports", LedgerHandlers(app, 24), 2)
                addGetRoute(this, "/reports/sales", null, "reports", LedgerHandlers(app, 25), 2)
                addGetRoute(this, "/reports/profit-loss", null, "reports", LedgerHandlers(app, 26), 2)
                addGetRoute(this, "/reports/purchases", null, "reports", LedgerHandlers(app, 27), 2)
                addGetRoute(this, "/reports/customer-products", null, "reports", LedgerHandlers(app, 28), 2)
                addGetRoute(this, "/reports/product-customers", null, "reports", LedgerHandlers(app, 29), 2)
                addGetRoute(this, "/reports/customers", null, "reports", ReportHandlers(app, 0), 2)
                addGetRoute(this, "/reports/stock", null, "reports", ReportHandlers(app, 1), 2)
                addGetRoute(this, "/reports/stock-mutation", null, "reports", CoreHandlers(app, 1), 2)
                addGetRoute(this, "/reports/stock-mutation/xlsx", null, "reports", CoreHandlers(app, 3), 2)
                addGetRoute(this, "/reports/stock-card", null, "reports", CoreHandlers(app, 4), 2)
                addGetRoute(this, "/products-import/template", null, "products", CoreHandlers(app, 5), 2)
                addPostRoute(this, "/products-import/preview", null, "products", CoreHandlers(app, 6), 10)
                addPostRoute(this, "/products-import/apply", null, "products", CoreHandlers(app, 7), 2)
                addGetRoute(this, "/stock-initial", ownerAccess, null, CoreHandlers(app, 8), 4)
                addGetRoute(this, "/stock-initial/template", ownerAccess, null, CoreHandlers(app, 9), 4)
                addPostRoute(this, "/stock-initial/preview", ownerAccess, null, CoreHandlers(app, 10), 12)
                addPostRoute(this, "/stock-initial/apply", ownerAccess, null, CoreHandlers(app, 12), 4)
                addPostRoute(this, "/stock-initial/undo", ownerAccess, null, CoreHandlers(app, 13), 4)
                addGetRoute(this, "/reports/receivables", null, "reports", CoreHandlers(app, 15), 2)
                addGetRoute(this, "/reports/payables", null, "reports", CoreHandlers(app, 16), 2)
                addGetRoute(this, "/reports/expenses", null, "reports", CoreHandlers(app, 17), 2)
                addGetRoute(this, "/settings", null, null, CoreHandlers(app, 18), 6)
                addPutRoute(this, "/settings", null, CoreHandlers(app, 19), 14)
                addPostRoute(this, "/settings/logo", ownerAccess, null, CoreHandlers(app, 20), 12)
                addDeleteRoute(this, "/settings/logo", null, CoreHandlers(app, 21), 12)
                addGetRoute(this, "/users", ownerAccess, null, CoreHandlers(app, 23), 4)
                addPostRoute(this, "/users", ownerAccess, null, CoreHandlers(app, 24), 12)
                addPutRoute(this, "/users/:id", null, CoreHandlers(app, 25), 12)
                addPostRoute(this, "/users/:id/reset-password", ownerAccess, null, CatalogHandlers(app, 4), 12)
                addGetRoute(this, "/permissions", ownerAccess, null, CatalogHandlers(app, 15), 4)
                addPutRoute(this, "/permissions", null, CatalogHandlers(app, 26), 12)
                addGetRoute(this, "/activity", ownerAccess, null, CustomerHandlers(app, 7), 4)
                addGetRoute(this, "/backup", ownerAccess, null, CustomerHandlers(app, 18), 4)
                addPostRoute(this, "/restore", publicAccess, null, CustomerHandlers(app, 29), 12)
                addGetRoute(this, "/demo", ownerAccess, null, LedgerHandlers(app, 10), 4)
                addPostRoute(this, "/demo/clear", ownerAccess, null, LedgerHandlers(app, 21), 12)
                addPostRoute(this, "/demo/load", ownerAccess, null, ReportHandlers(app, 2), 4)
                addPostRoute(this, "/reset", ownerAccess, null, CoreHandlers(app, 11), 12)
                addGetRoute(this, "/license", null, null, CoreHandlers(app, 26), 6)
                addPostRoute(this, "/license/refresh", null, null, CoreHandlers(app, 27), 14)
                addPostRoute(this, "/license/check", null, null, CoreHandlers(app, 28), 14)
                addPostRoute(this, "/license/coupon", null, null, CoreHandlers(app, 29), 14)
                addPostRoute(this, "/license/invoice", null, null, CatalogHandlers(app, 0), 14)
                addGetRoute(this, "/license/channels", null, null, CatalogHandlers(app, 1), 6)
                addGetRoute(this, "/license/invoice/:no", null, null, CatalogHandlers(app, 2), 6)
                addPostRoute(this, "/license/key", ownerAccess, null, CatalogHandlers(app, 3), 12)
                addGetRoute(this, "/license/manual-info", null, null, CatalogHandlers(app, 5), 6)
                addPostRoute(this, "/license/manual-request", ownerAccess, null, CatalogHandlers(app, 6), 12)
                addGetRoute(this, "/license/manual-request/:no", null, null, CatalogHandlers(app, 8), 6)
                addGetRoute(this, "/server-info", null, null, CatalogHandlers(app, 9), 6)
                addGetRoute(this, "/data-summary", ownerAccess, null, CatalogHandlers(app, 10), 4)
                addGetRoute(this, "/badges", null, null, CatalogHandlers(app, 11), 6)
            }
        }
    }

    fun buildExpenseReport(range: DateRange, categoryId: Long?): Map<String, Any?> {
        val args = arrayListOf<Any?>(range.startDate(), range.endDate())
        val filter: String
        if (categoryId != null) {
            args.add(categoryId)
            filter = " AND e.category_id=?"
        } else {
            filter = ""
        }
        val db = (primary as App).db
        val sql = "SELECT e.*, COALESCE(c.name, e.category_name) AS category FROM expenses e LEFT JOIN expense_categories c ON c.id=e.category_id\n               WHERE e.date>=? AND e.date<=?" +
            filter + " ORDER BY e.date DESC, e.created_at DESC, e.id DESC"
        val rows = db.query(sql, *args.toTypedArray())
        val totals = LinkedHashMap<String, LongArray>()
        val categoryIds = HashMap<String, Any?>()
        for (row in rows) {
            val category = rowString("category", row) ?: "-"
            val sums = totals.getOrPut(category) { LongArray(2) }
            sums[0] = rowLong("amount", row) + sums[0]
            sums[1] += 1L
            categoryIds[category] = row["category_id"]
        }
        val items = "items" to rows
        val total = "total" to rows.sumOf { rowLong("amount", it) }
        val period = "period" to range.toMap()
        val byCategory = totals.entries.sortedWith(SortOrder(2)).map { entry ->
            mapOf<String, Any?>(
                "category_id" to categoryIds[entry.key],
                "category" to entry.key,
                "amount" to entry.value[0],
                "count" to entry.value[1],
            )
        }
        return mapOf<String, Any?>(items, total, period, "by_category" to byCategory)
    }

    fun buildBackupJson(): ByteArray {
        val stream = ByteArrayOutputStream()
        val writer = OutputStreamWriter(stream, Charsets.UTF_8)
        writer.write("{\"app\":\"kasir-sr12\",\"version\":")
        val app = primary as App
        writer.write(h1.j_2.a(app.config.versionName as String).toString())
        writer.write(",\"schema\":4,\"created_at\":" + app.now() + ",\"device_code\":")
        val deviceCode = app.getSetting("device_code")
        writer.write(h1.j_2.a(deviceCode ?: "").toString())
        writer.write(",\"store_name\":")
        val storeName = app.getSetting("store_name")
        writer.write(h1.j_2.a(storeName ?: "").toString())
        writer.write(",\"tables\":{")
        Constants.BACKUP_TABLES.forEachIndexed { index, table ->
            if (index > 0) {
                writer.write(",")
            }
            writer.write("\"" + table + "\":[")
            var first = true
            var offset = 0
            // Rows are exported in pages of 500 to keep each query small.
            while (true) {
                val rows = app.db.query("SELECT * FROM " + table + " ORDER BY rowid LIMIT 500 OFFSET " + offset)
                for (row in rows) {
                    if (!first) {
                        writer.write(",")
                    }
                    writer.write(toJsonObject(row).toString())
                    first = false
                }
                if (rows.size < 500) {
                    break
                }
                offset += 500
            }
            writer.write("]")
        }
        writer.write("},\"images\":{")
        val files = app.imagesDir().listFiles()
        if (files != null) {
            var first = true
            for (file in files.sortedWith(SortOrder(1))) {
                if (file.isFile) {
                    if (!isSafeFileName(file.name)) {
                        continue
                    }
                    if (!first) {
                        writer.write(",")
                    }
                    writer.write(h1.j_2.a(file.name).toString())
                    writer.write(":\"")
                    val encoder = Base64.getEncoder()
                    writer.write(encoder.encodeToString(file.readBytes()))
                    writer.write("\"")
                    first = false
                }
            }
        }
        writer.write("}}")
        writer.flush()
        return stream.toByteArray()
    }

    fun recordSupplierPayment(json: h1.s, user: CurrentUser, date: Long, initConsume: Boolean): Map<String, Any?> {
        val amount = jsonLong(json, "amount") ?: badRequest("")
        if (amount <= 0L) {
            badRequest("")
        }
        val method = (jsonString(json, "method") ?: "cash").lowercase(Locale.ROOT)
        if (method != "cash" && method != "transfer") {
            badRequest("Metode bayar harus cash atau transfer")
        }
        val purchaseId = jsonLong(json, "purchase_id")
        val supplierId = jsonLong(json, "supplier_id")
        if (purchaseId == null && supplierId == null) {
            badRequest("Pilih supplier atau nota")
        }
        val task = PaymentTransaction(purchaseId, this, supplierId, amount, date, method, json, user, initConsume)
        return (primary as App).transaction(task) as Map<String, Any?>
    }

    fun recordCustomerPayment(json: h1.s, user: CurrentUser, date: Long, initConsume: Boolean): Map<String, Any?> {
        val amount = jsonLong(json, "amount") ?: badRequest("")
        if (amount <= 0L) {
            badRequest("")
        }
        val method = (jsonString(json, "method") ?: "cash").lowercase(Locale.ROOT)
        if (!listOf("cash", "transfer", "deposit").contains(method)) {
            badRequest("Metode bayar harus cash, transfer, atau deposit")
        }
        val saleId = jsonLong(json, "sale_id")
        val customerId = jsonLong(json, "customer_id")
        if (saleId == null && customerId == null) {
            badRequest("Pilih pelanggan atau nota")
        }
        val task = PaymentTransaction(saleId, this, customerId, amount, method, date, json, user, initConsume)
        return (primary as App).transaction(task) as Map<String, Any?>
    }

    fun buildPayablePaymentReport(range: DateRange, supplierId: Long?): Map<String, Any?> {
        val args = arrayListOf<Any?>(range.startDate(), range.endDate())
        val filter: String
        if (supplierId != null) {
            args.add(supplierId)
            filter = " AND r.supplier_id=?"
        } else {
            filter = ""
        }
        val db = (primary as App).db
        val sql = "SELECT r.*, p.no AS purchase_no, COALESCE(s.name, p.supplier_name) AS supplier_name FROM payable_payments r\n               LEFT JOIN purchases p ON p.id=r.purchase_id LEFT JOIN suppliers s ON s.id=r.supplier_id\n               WHERE r.date>=? AND r.date<=?" +
            filter + " ORDER BY r.created_at DESC, r.id DESC"
        val rows = db.query(sql, *args.toTypedArray())
        return mapOf<String, Any?>(
            "items" to rows,
            "total" to rows.sumOf { rowLong("amount", it) },
            "period" to range.toMap(),
        )
    }

    fun buildPayablesBySupplier(): Map<String, Any?> {
        val app = primary as App
        val today = DateUtil.toLocalDate(app.now())
        val rows = app.db.query("SELECT p.id, p.no, p.date, p.grand_total, p.paid_amount, p.balance_due, p.supplier_id, COALESCE(s.name, p.supplier_name) AS name, s.phone\n               FROM purchases p LEFT JOIN suppliers s ON s.id=p.supplier_id\n               WHERE p.status='done' AND p.balance_due>0 ORDER BY p.date, p.created_at, p.id")
        val bySupplier = LinkedHashMap<Long, MutableList<Map<String, Any?>>>()
        for (row in rows) {
            bySupplier.getOrPut(rowLong("supplier_id", row)) { ArrayList() }.add(row)
        }
        val suppliers = bySupplier.map { (supplierId, notes) ->
            val first = notes.first()
            linkedMapOf<String, Any?>(
                "supplier_id" to supplierId,
                "name" to (rowString("name", first) ?: "-"),
                "phone" to rowString("phone", first),
                "balance" to notes.sumOf { rowLong("balance_due", it) },
                "note_count" to notes.size,
                "oldest_days" to notes.maxOf { ageDays(it, today) },
                "notes" to notes.map { note ->
                    mapOf<String, Any?>(
                        "purchase_id" to rowLong("", note),
                        "" to rowString("", note),
                        "date" to rowString("date", note),
                        "grand_total" to rowLong("grand_total", note),
                        "paid" to rowLong("paid_amount", note),
                        "balance" to rowLong("balance_due", note),
                        "age_days" to ageDays(note, today),
                    )
                },
            )
        }.sortedWith(SortOrder(3))
        val total = suppliers.sumOf { it["balance"] as Long }
        return mapOf<String, Any?>("total" to total, "suppliers" to suppliers)
    }

    fun loadPermissionCodes(): Set<String> {
        val rows = (primary as App).db.query("SELECT code FROM permissions WHERE allowed=1")
        return rows.mapNotNull { rowString("code", it) }.toSet()
    }

    fun buildReceivablePaymentReport(range: DateRange, customerId: Long?): Map<String, Any?> {
        val args = arrayListOf<Any?>(range.startDate(), range.endDate())
        val filter: String
        if (customerId != null) {
            args.add(customerId)
            filter = " AND r.customer_id=?"
        } else {
            filter = ""
        }
        val db = (primary as App).db
        val sql = "SELECT r.*, s.no AS sale_no, s.customer_name, c.name AS cname, c.category AS customer_category FROM receivable_payments r\n               LEFT JOIN sales s ON s.id=r.sale_id LEFT JOIN customers c ON c.id=r.customer_id\n               WHERE r.date>=? AND r.date<=?" +
            filter + " ORDER BY r.created_at DESC, r.id DESC"
        val rows = db.query(sql, *args.toTypedArray())
        val items = rows.map { row ->
            val item = LinkedHashMap<String, Any?>(row)
            item["customer_name"] = rowString("cname", row) ?: rowString("customer_name", row)
            item.remove("cname")
            item
        }
        return mapOf<String, Any?>(
            "items" to items,
            "total" to items.sumOf { (it["amount"] as Number).toLong() },
            "period" to range.toMap(),
        )
    }

    fun buildReceivablesByCustomer(): Map<String, Any?> {
        val app = primary as App
        val today = DateUtil.toLocalDate(app.now())
        val rows = app.db.query("SELECT s.id, s.no, s.date, s.grand_total, s.paid_amount, s.balance_due, s.customer_id, c.name, c.category, c.phone\n               FROM sales s LEFT JOIN customers c ON c.id=s.customer_id\n               WHERE s.status='done' AND s.balance_due>0 ORDER BY s.date, s.created_at, s.id")
        val byCustomer = LinkedHashMap<Long, MutableList<Map<String, Any?>>>()
        for (row in rows) {
            byCustomer.getOrPut(rowLong("customer_id", row)) { ArrayList() }.add(row)
        }
        val customers = byCustomer.map { (customerId, notes) ->
            val first = notes.first()
            linkedMapOf<String, Any?>(
                "customer_id" to customerId,
                "name" to (rowString("name", first) ?: "Umum"),
                "category" to rowString("category", first),
                "phone" to rowString("phone", first),
                "balance" to notes.sumOf { rowLong("balance_due", it) },
                "note_count" to notes.size,
                "deposit" to (if (customerId > 0L) depositBalance(customerId) else 0L),
                "oldest_days" to notes.maxOf { ageDays(it, today) },
                "notes" to notes.map { note ->
                    mapOf<String, Any?>(
                        "sale_id" to rowLong("", note),
                        "" to rowString("", note),
                        "date" to rowString("date", note),
                        "grand_total" to rowLong("grand_total", note),
                        "paid" to rowLong("paid_amount", note),
                        "balance" to rowLong("balance_due", note),
                        "age_days" to ageDays(note, today),
                    )
                },
            )
        }.sortedWith(SortOrder(4))
        val total = customers.sumOf { it["balance"] as Long }
        return mapOf<String, Any?>("total" to total, "customers" to customers)
    }

    fun restoreBackup(bytes: ByteArray, user: CurrentUser): Map<String, Any?> {
        if (bytes.size == 0) {
            badRequest("File backup kosong")
        }
        val root: h1.s = try {
            h1.b_2.d.a(String(bytes, Charsets.UTF_8)) as? h1.s
        } catch (error: Exception) {
            null
        } ?: badRequest("File bukan backup Kasir12 yang valid")
        val appField = root["app"] as? h1.w_2
        if ((if (appField != null) h1.j_2.b(appField) else null) != "kasir-sr12") {
            badRequest("File bukan backup Kasir12")
        }
        val tables = root["tables"] as? h1.s ?: badRequest("Isi backup tidak lengkap")
        if (tables["products"] == null || tables["settings"] == null) {
            badRequest("Isi backup tidak lengkap")
        }
        val app = primary as App
        val db = app.db
        // A safety copy is only made once the app already has users.
        val autoBackup: File? = if (queryLong(db, "SELECT COUNT(*) FROM users") > 0L) {
            runCatching { createAutoBackup("restore") }.getOrNull()
        } else {
            null
        }
        val preserved = HashMap<String, String?>()
        for (key in secondary as Set<String>) {
            preserved[key] = app.getSetting(key)
        }
        val counts = LinkedHashMap<String, Any?>()
        app.transaction(RestoreTask(this, tables, counts, preserved, 1))
        val images = root["images"] as? h1.s
        if (images != null) {
            app.imagesDir().mkdirs()
            for (entry in images.a.entries) {
                val key = entry.key as String
                val value = entry.value as h1.i_2
                if (isSafeFileName(key)) {
                    val primitive = value as? h1.w_2
                    if (primitive != null) {
                        val content = h1.j_2.b(primitive) ?: continue
                        try {
                            val file = File(app.imagesDir(), key)
                            val decoded = Base64.getDecoder().decode(content)
                            file.writeBytes(decoded)
                        } catch (error: Throwable) {
                        }
                    }
                }
            }
        }
        val sales = counts["sales"] as Int?
        val salesCount = sales ?: 0
        val products = counts["products"] as Int?
        app.logActivity(user, "restore",
            "Pulihkan data dari backup (" + salesCount + " penjualan, " + (products ?: 0) + " barang)")
        return mapOf<String, Any?>(
            "" to true,
            "counts" to counts,
            "auto_backup" to autoBackup?.name,
            "setup_done" to app.isSetupDone(),
        )
    }

    fun saveCustomer(id: Long?, json: h1.s, user: CurrentUser): Map<String, Any?> {
        val app = primary as App
        val existing: Map<String, Any?>? = if (id != null) {
            queryOne(app.db, "SELECT * FROM customers WHERE id=?", id) ?: notFound("Pelanggan tidak ditemukan")
        } else {
            null
        }
        val name = jsonString(json, "name")?.takeIf { it.length > 0 }
            ?: existing?.let { rowString("name", it) }
            ?: badRequest("Nama pelanggan wajib diisi")
        val categories = customerCategories()
        val requested = jsonString(json, "category")?.takeIf { it.length > 0 }
            ?: existing?.let { rowString("category", it) }
            ?: categories.first()
        val category = categories.firstOrNull { it.equals(requested, ignoreCase = true) }
            ?: existing?.let { rowString("category", it) }?.takeIf { it.equals(requested, ignoreCase = true) }
            ?: badRequest("Kategori pelanggan harus salah satu: " + categories.joinToString())
        val savedId = app.transaction(SaveCustomerTransaction(existing, this, name, category, id, user, json)) as Number
        return getCustomer(savedId.toLong())
    }

    fun saveCustomerCategories(categories: ArrayList<*>) {
        (primary as App).db.write(
            "INSERT OR REPLACE INTO settings(key, value) VALUES('customer_categories', ?)",
            categories.joinToString("\n"),
        )
    }

    fun saveExpense(id: Long?, json: h1.s, user: CurrentUser): Map<String, Any?> {
        val app = primary as App
        val existing: Map<String, Any?>? = if (id != null) {
            queryOne(app.db, "SELECT * FROM expenses WHERE id=?", id) ?: notFound("Pengeluaran tidak ditemukan")
        } else {
            null
        }
        if (existing != null && rowString("source", existing) != "manual") {
            badRequest("Pengeluaran otomatis (ongkir) tidak bisa diubah langsung")
        }
        val categoryId = jsonLong(json, "category_id")
            ?: existing?.let { rowLong("category_id", it) }
            ?: badRequest("Kategori wajib dipilih")
        val category = queryOne(app.db, "SELECT * FROM expense_categories WHERE id=?", categoryId)
            ?: badRequest("Kategori tidak ditemukan")
        val amount = jsonLong(json, "amount")
            ?: existing?.let { rowLong("amount", it) }
            ?: badRequest("")
        if (amount <= 0L) {
            badRequest("")
        }
        val date = DateUtil.parseDate(jsonString(json, "date"))?.toString()
            ?: existing?.let { rowString("date", it) }
            ?: DateUtil.formatDate(app.now())
        val note: String? = if (json.containsKey("note")) {
            jsonString(json, "note")
        } else {
            existing?.let { rowString("note", it) }
        }
        val savedId = app.transaction(
            SaveExpenseTransaction(existing, this, date, categoryId, category, amount, note, user, id)) as Number
        return queryOne(app.db, "SELECT e.*, e.category_name AS category FROM expenses e WHERE e.id=?", savedId.toLong())!!
    }

    fun saveCategory(id: Long?, json: h1.s, user: CurrentUser): Map<String, Any?> {
        val name = jsonString(json, "name")?.takeIf { it.length > 0 } ?: badRequest("Nama kategori wajib diisi")
        val savedId = ((primary as App).transaction(SaveCategoryTransaction(this, name, id, json, user)) as Number).toLong()
        return mapOf<String, Any?>("" to savedId, "name" to name)
    }

    fun userFromRow(row: Map<String, Any?>): CurrentUser {
        val role = rowString("role", row) ?: "admin"
        return CurrentUser(
            rowLong("", row),
            rowString("name", row) ?: "",
            rowString("username", row) ?: "",
            role,
            if (role == "owner") Constants.ALL_PERMISSIONS.toSet() else loadPermissionCodes(),
        )
    }

    fun logActivity(user: CurrentUser, action: String, detail: String) {
        val app = primary as App
        val db = app.db
        db.execute(
            "INSERT INTO activity_log(created_at, user_id, user_name, action, detail) VALUES(?,?,?,?,?)",
            app.now(), user.id, user.name, action, detail,
        )
    }

    fun findActiveUser(id: Long): CurrentUser? {
        val row = queryOne((primary as App).db, "SELECT * FROM users WHERE id=? AND active=1", id) ?: return null
        return userFromRow(row)
    }

    fun addRoute(method: String, path: String, access: Access?, permission: String?, requiresLicense: Boolean,
                 handler: (RequestContext) -> Any?) {
        val route = Route(method, path.trim('/').split(*charArrayOf()), access, permission, requiresLicense, handler)
        (secondary as ArrayList<Route>).add(route)
    }

    fun adjustStock(json: h1.s, user: CurrentUser, date: Long, initConsume: Boolean): Map<String, Any?> {
        val items = jsonArray(json, "items")
        val list: List<h1.s>
        if (items != null) {
            val objects = ArrayList<h1.s>()
            for (element in items.a) {
                val item = element as? h1.s
                if (item != null) {
                    objects.add(item)
                }
            }
            list = objects
        } else {
            list = emptyList()
        }
        if (list.isEmpty()) {
            badRequest("Belum ada barang yang dikoreksi")
        }
        val task = StockAdjustTransaction(list, this, date, user, initConsume, 1)
        return (primary as App).transaction(task) as Map<String, Any?>
    }

    fun authenticate(request: Store): CurrentUser? {
        val token = extractToken(request)
        if (token != null) {
            val app = primary as App
            val session = queryOne(app.db, "SELECT * FROM sessions WHERE token=?", token)
            if (session != null) {
                val now = app.now()
                val idle = now - rowLong("last_seen", session)
                // Sessions idle for more than 30 days are dropped.
                if (idle > 2592000000L) {
                    app.transaction(ExpireSessionTask(this, token, 1))
                    return null
                }
                val user = findActiveUser(rowLong("user_id", session))
                if (user != null) {
                    if (idle > 60000L) {
                        app.transaction(TouchSessionTask(this, now, token, 0))
                    }
                    return user
                }
            }
        }
        return null
    }

    fun createAutoBackup(reason: String): File {
        val app = primary as App
        val dataDir = app.config.dataDir as File
        val dir = File(dataDir, "backup-auto")
        dir.mkdirs()
        val name = "backup-" + reason + "-" + DateUtil.toLocalDateTime(app.now()).format(DateTimeFormatter.ofPattern("")) +
            ".json"
        val file = File(dir, name)
        file.writeBytes(buildBackupJson())
        val files = dir.listFiles()
        if (files != null) {
            val backups = files.filter { it.name.startsWith("backup-") }.sortedWith(SortOrder(0))
            // Keeps the first five backups in sort order and deletes the rest.
            for (old in backups.drop(5)) {
                old.delete()
            }
        }
        return file
    }

    fun getCustomer(id: Long): Map<String, Any?> {
        val row = queryOne((primary as App).db,
            "SELECT c.id, c.name, c.category, c.phone, c.address, c.note, c.active, c.created_at, c.is_demo,\n" +
                "        (SELECT COUNT(*) FROM sales s WHERE s.customer_id=c.id AND s.status='done') AS trx_count,\n" +
                "        (SELECT COALESCE(SUM(s.net_sales),0) FROM sales s WHERE s.customer_id=c.id AND s.status='done') AS total,\n" +
                "        (SELECT COALESCE(SUM(s.balance_due),0) FROM sales s WHERE s.customer_id=c.id AND s.status='done') AS balance,\n" +
                "        (SELECT MAX(s.date) FROM sales s WHERE s.customer_id=c.id AND s.status='done') AS last_date,\n" +
                "        (SELECT MAX(s.date) FROM sales s WHERE s.customer_id=c.id AND s.status='done') AS last_sale_date,\n" +
                "        (SELECT MAX(s.created_at) FROM sales s WHERE s.customer_id=c.id AND s.status='done') AS last_sale_at,\n" +
                "        (SELECT MIN(s.date) FROM sales s WHERE s.customer_id=c.id AND s.status='done') AS first_sale_date,\n" +
                "        (SELECT COUNT(*) FROM sales s WHERE s.customer_id=c.id AND s.status='done' AND s.balance_due>0) AS open_notes,\n" +
                "        (SELECT COALESCE(SUM(d.amount),0) FROM customer_deposits d WHERE d.customer_id=c.id) AS deposit\n" +
                "        FROM customers c WHERE c.id=?",
            id,
        ) ?: notFound("Pelanggan tidak ditemukan")
        return row
    }

    fun customerCategoryCounts(): Map<String, Any?> {
        val rows = (primary as App).db.query("SELECT category, COUNT(*) AS n FROM customers WHERE active=1 GROUP BY category")
        val counts = rows.associate { rowString("category", it) to rowLong("", it) }
        val items = customerCategories().map { name ->
            mapOf<String, Any?>("name" to name, "count" to (counts[name] ?: 0L))
        }
        return mapOf<String, Any?>("items" to items)
    }

    fun customerCategories(): List<String> {
        val stored = (primary as App).getSetting("customer_categories")
        val names = (stored ?: "").split(*charArrayOf())
            .map { it.trim() }
            .filter { it.length > 0 }
        return if (names.isEmpty()) Constants.DEFAULT_CUSTOMER_CATEGORIES else names
    }

    fun depositBalance(customerId: Long): Long {
        return queryLong((primary as App).db, "SELECT COALESCE(SUM(amount),0) FROM customer_deposits WHERE customer_id=?", customerId)
    }

    fun customerDeposits(customerId: Long): Map<String, Any?> {
        getCustomer(customerId)
        val items = (primary as App).db.query(
            "SELECT d.*, s.no AS sale_no FROM customer_deposits d LEFT JOIN sales s ON s.id=d.sale_id\n               WHERE d.customer_id=? ORDER BY d.created_at DESC, d.id DESC LIMIT 200",
            customerId)
        return mapOf<String, Any?>("balance" to depositBalance(customerId), "items" to items)
    }

    fun dispatch(request: Store): ApiResponse {
        val parts = (request.path as String).trim('/').split(*charArrayOf()).map { part ->
            try {
                URLDecoder.decode(part.replace("+", ""), "UTF-8")
            } catch (error: Exception) {
                part
            }
        }
        var methodMismatch = false
        routes@ for (route in secondary as ArrayList<Route>) {
            val segments = route.segments
            if (segments.size != parts.size) {
                continue
            }
            val params = HashMap<String, String>()
            for (i in parts.indices) {
                val segment = segments[i] as String
                if (segment.startsWith(":")) {
                    params[segment.substring(1)] = parts[i]
                } else if (segment != parts[i]) {
                    continue@routes
                }
            }
            if (route.method != request.method as String) {
                methodMismatch = true
                continue
            }
            val app = primary as App
            val context = RequestContext(app, request, params)
            val auth = app.auth
            val access = route.access
            if (access != Access.PUBLIC) {
                if (!app.isSetupDone()) {
                    throw ApiException("Aplikasi belum disiapkan", "SETUP_REQUIRED", 409)
                }
                val user = auth.authenticate(request)
                    ?: throw ApiException("Sesi berakhir, silakan login lagi", "UNAUTHORIZED", 401)
                context.user = user
                if (access == Access.OWNER && !context.requireUser().isOwner()) {
                    throw ApiException("Hanya Owner yang boleh membuka fitur ini", "FORBIDDEN", 403)
                }
                val permission = route.permission
                if (permission != null && !context.requireUser().hasPermission(permission)) {
                    throw ApiException("Anda tidak punya akses untuk fitur ini", "FORBIDDEN", 403)
                }
                val license = app.license
                license.refresh()
                if (route.requiresLicense && license.status() == "expired") {
                    throw ApiException("Masa trial/lisensi habis. Aktifkan lisensi untuk melanjutkan transaksi.",
                        "LICENSE_EXPIRED", 402)
                }
            } else {
                context.user = auth.authenticate(request)
            }
            val result = route.handler(context)
            return if (result is ApiResponse) result else ApiResponse.ok(result)
        }
        return if (methodMismatch) {
            ApiResponse.error("Metode tidak didukung", "METHOD_NOT_ALLOWED", 405)
        } else {
            ApiResponse.error("Alamat API tidak ditemukan", "NOT_FOUND", 404)
        }
    }

    companion object {
        // In the route helpers, mask bit 2 selects the LOGIN access level, bit 4 drops the
        // permission and bit 8 turns off the license check.
        @JvmStatic
        fun addGetRoute(router: ApiRouter, path: String, access: Access?, permission: String?,
                        handler: (RequestContext) -> Any?, mask: Int) {
            router.addRoute("GET", path, if ((mask and 2) != 0) Access.LOGIN else access,
                if ((mask and 4) != 0) null else permission, false, handler)
        }

        @JvmStatic
        fun addPostRoute(router: ApiRouter, path: String, access: Access?, permission: String?,
                         handler: (RequestContext) -> Any?, mask: Int) {
            router.addRoute("POST", path, if ((mask and 2) != 0) Access.LOGIN else access,
                if ((mask and 4) != 0) null else permission, (mask and 8) == 0, handler)
        }

        @JvmStatic
        fun addPutRoute(router: ApiRouter, path: String, permission: String?, handler: (RequestContext) -> Any?, mask: Int) {
            val access = Access.OWNER
            router.addRoute("PUT", path, if ((mask and 2) != 0) Access.LOGIN else access,
                if ((mask and 4) != 0) null else permission, (mask and 8) == 0, handler)
        }

        @JvmStatic
        fun addDeleteRoute(router: ApiRouter, path: String, permission: String?, handler: (RequestContext) -> Any?, mask: Int) {
            val access = Access.OWNER
            router.addRoute("DELETE", path, if ((mask and 2) != 0) Access.LOGIN else access,
                if ((mask and 4) != 0) null else permission, (mask and 8) == 0, handler)
        }

        @JvmStatic
        fun isSafeFileName(name: String): Boolean {
            if (name.length > 0 && name.length < 120 && !name.startsWith(".")) {
                for (index in 0 until name.length) {
                    val ch = name[index]
                    if (!Character.isLetterOrDigit(ch) && ch != '-' && ch != '_' && ch != '.') {
                        return false
                    }
                }
                return true
            }
            return false
        }

        @JvmStatic
        fun valueOrExisting(json: h1.s, existing: Map<String, Any?>?, key: String): String? {
            if (json.containsKey(key)) {
                return jsonString(json, key)
            }
            if (existing != null) {
                return rowString(key, existing)
            }
            return null
        }

        @JvmStatic
        fun extractToken(request: Store): String? {
            val authorization = (request.headers as HashMap<*, *>)["authorization"] as String?
            if (authorization != null && authorization.startsWith("Bearer ", ignoreCase = true)) {
                val token = authorization.substring(7).trim()
                if (token.length > 0) {
                    return token
                }
            } else {
                val queryToken = (request.query as Map<*, *>)["token"] as String?
                if (queryToken != null) {
                    val token = queryToken.trim()
                    if (token.length > 0) {
                        return token
                    }
                }
            }
            return null
        }

        @JvmStatic
        fun ageDays(row: Map<String, Any?>, today: LocalDate): Long {
            return runCatching {
                val date = LocalDate.parse(rowString("date", row))
                today.toEpochDay() - date.toEpochDay()
            }.getOrDefault(0L)
        }

        @JvmStatic
        fun categoryIndex(categories: List<String>, name: String?): Int {
            val index = categories.indexOfFirst { it.equals(name?.trim(), ignoreCase = true) }
            if (index < 0) {
                notFound("Kategori " + (name ?: "") + " tidak ditemukan")
            }
            return index
        }

        @JvmStatic
        fun validateCategoryName(name: String?): String {
            if (name != null) {
                val pattern = Pattern.compile("")
                val cleaned = pattern.matcher(name).replaceAll(" ").trim()
                val value = cleaned.takeIf { it.length > 0 }
                if (value != null) {
                    if (value.length > 30) {
                        badRequest("Nama kategori maksimal 30 huruf")
                    }
                    if (value.equals("Umum", ignoreCase = true)) {
                        badRequest("\"Umum\" dipakai untuk pembeli tanpa nama, pilih nama lain")
                    }
                    return value
                }
            }
            badRequest("Nama kategori wajib diisi")
        }
    }
}
