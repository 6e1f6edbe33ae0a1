/*
 * Serves product data and printable receipts on top of AppDatabase. Product rows from the products
 * table, joined with their category name, go through buildStockStats, which adds 30-day sales
 * figures and a stock flag; toProductMap then merges both into one response map. buildReceipt
 * turns a loaded sale and the store profile into styled receipt lines, and also into one padded
 * plain-text block. The wrapText and padLine helpers lay those lines out to the printer width. The
 * remaining methods seed products from a bundled JSON file, issue the next numeric product code,
 * resolve or create a category from a request body, and store an uploaded image.
 */
package app.routes

import app.core.AccountingQueries
import app.core.ApiErrors
import app.core.CurrencyFormat
import app.core.DbMapUtils
import app.core.DecimalRounding
import app.core.JsonAccess
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.ArrayList
import java.util.LinkedHashMap
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToLong
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

class ProductContext(val app: AppDatabase) {

    /**
     * Returns only active products, sorted by name without regard to case. Stats are built once
     * for the whole list, so the sales aggregate query runs a single time no matter how many
     * products there are.
     */
    fun listActiveProducts(): ArrayList<LinkedHashMap<String, Any?>> {
        val products = app.database.query(
            "SELECT p.*, c.name AS category FROM products p LEFT JOIN categories c ON c.id=p.category_id " +
                "WHERE p.active=1 ORDER BY p.name COLLATE NOCASE",
        )
        // Maps product id to its ProductStats. A product with no done sales still gets an entry,
        // with zero sales.
        val stats = buildStockStats(this, products)
        return ArrayList(products.map { product -> toProductMap(product, stats[DbMapUtils.getLong("id", product)]) })
    }

    fun getProduct(id: Long): LinkedHashMap<String, Any?> {
        // requireProduct throws a 404 ApiException before any stats work is done when the id does
        // not exist.
        val product = requireProduct(id)
        return toProductMap(product, buildStockStats(this, listOf(product))[id])
    }

    fun seedProducts() {
        // If the bundled resource is absent, seeding is silently skipped.
        val resource = ProductContext::class.java.getResourceAsStream("/seed/products.json") ?: return
        val seed = resource.use { it.readBytes().toString(Charsets.UTF_8) }
        // The root must be a JSON array, or the cast throws. Entries that are not objects are
        // skipped below.
        val list = Json.parseToJsonElement(seed) as JsonArray
        val now = app.currentTime()
        // All inserts share one transaction. INSERT OR IGNORE skips any row that hits a constraint
        // conflict instead of aborting the batch, so running the seed again does not fail on rows
        // that are already there.
        app.runInTransaction {
            for (entry in list) {
                if (entry !is JsonObject) continue
                // Seeded rows get no category, zero stock and active=1. The JSON "modal" value
                // fills avg_cost and "min" fills min_stock. best is set only when the field's
                // content is exactly "true", whether it is written as a boolean or a string.
                app.database.insert(
                    "INSERT OR IGNORE INTO products(code, barcode, name, category_id, price, avg_cost, stock, min_stock, unit, best, active, created_at)\n                       VALUES(?,?,?,?,?,?,?,?,?,?,?,?)",
                    *arrayOf<Any?>(
                        JsonAccess.getPrimitiveString(entry, "code"),
                        JsonAccess.getPrimitiveString(entry, "barcode"),
                        JsonAccess.getPrimitiveString(entry, "name"),
                        null,
                        JsonAccess.getLong(entry, "price") ?: 0L,
                        JsonAccess.getDouble(entry, "modal") ?: 0.0,
                        0L,
                        JsonAccess.getLong(entry, "min") ?: 0L,
                        JsonAccess.getPrimitiveString(entry, "unit") ?: "",
                        if ((entry["best"] as? JsonPrimitive)?.contentOrNull == "true") 1L else 0L,
                        1L,
                        now,
                    ),
                )
            }
        }
    }

    /**
     * Scans every code that starts with the prefix and returns the highest numeric suffix plus
     * one, zero-padded to four digits. For example, codes "0007" and "A12" give max 7 and the
     * result "0008"; with no products the result is "0001".
     */
    fun nextProductCode(): String {
        val prefix = if (app.isCatalogEnabled()) "" else ""
        var max = 0
        for (row in app.database.query("SELECT code FROM products WHERE code LIKE ?", "$prefix%")) {
            val code = DbMapUtils.getString("code", row)
            // Codes whose suffix is not an integer count as 0, so they never raise the maximum.
            val number = if (code != null) code.substring(prefix.length).toIntOrNull() ?: 0 else 0
            if (number > max) max = number
        }
        return prefix + "%04d".format(max + 1)
    }

    /**
     * A null stats argument yields zeros for avg_daily, suggest and sold30, and nulls for the
     * other stat fields. The map keeps a fixed key order because it is a LinkedHashMap.
     */
    fun toProductMap(product: Map<String, Any?>, stats: ProductStats?): LinkedHashMap<String, Any?> =
        LinkedHashMap<String, Any?>().also { result ->
            result["id"] = DbMapUtils.getLong("id", product)
            result["code"] = DbMapUtils.getString("code", product)
            result["barcode"] = DbMapUtils.getString("barcode", product)
            result["name"] = DbMapUtils.getString("name", product)
            result["category_id"] = product["category_id"]
            result["category"] = DbMapUtils.getString("category", product)
            result["price"] = DbMapUtils.getLong("price", product)
            result["avg_cost"] = DecimalRounding.round(DbMapUtils.getDouble("avg_cost", product))
            result["stock"] = DbMapUtils.getLong("stock", product)
            result["image_url"] = AppDatabase.imageUrl(DbMapUtils.getString("image", product))
            // Flags stored as 1 become true; any other value, including a missing column, becomes
            // false.
            result["best"] = DbMapUtils.getLong("best", product) == 1L
            result["active"] = DbMapUtils.getLong("active", product) == 1L
            result["avg_daily"] = stats?.avgDaily ?: 0.0
            result["doi"] = stats?.daysLeft
            result["suggest"] = stats?.suggest ?: 0L
            result["flag"] = stats?.flag
            result["sold30"] = stats?.sold30 ?: 0L
            result["last_sold"] = stats?.lastSold
            result["days_since_sold"] = stats?.daysSinceSold
        }

    /**
     * Builds the receipt in printing order: store header, sale info, items, totals, payment, void
     * mark, footer. The result holds the same data three ways: as structured fields, as styled
     * lines, and as one text block.
     */
    fun buildReceipt(saleId: Long): LinkedHashMap<String, Any?> {
        val sale = app.sales.loadSale(saleId)
        // The width is clamped to 24–64 characters. This keeps wrapText's splitting loop working
        // with a positive width.
        val width = app.getLongSetting("printer_width", 32L).toInt().coerceIn(24, 64)
        val createdAt = sale.getLongOrZero("created_at")
        val date = DateUtils.epochMillisToLocalDateTime(createdAt)
        @Suppress("UNCHECKED_CAST")
        val items = sale["items"] as List<Map<String, Any?>>
        val store = app.prefs.getStoreProfile()
        val lines = ArrayList<ReceiptLine>()
        val divider = "-".repeat(max(0, width))

        // The store profile must provide string name, address, phone and footer values. A missing
        // key makes these casts throw.
        val storeName = store["name"] as String
        if (storeName.isNotEmpty()) {
            for (line in wrapText(storeName, width)) lines.add(ReceiptLine(line, "bold", "center"))
        }
        // Comparing with != false shows the address unless the flag is explicitly false. A missing
        // or null flag still shows it.
        if (store["show_address"] != false) {
            val address = store["address"] as String
            if (address.isNotEmpty()) {
                for (line in wrapText(address, width)) lines.add(ReceiptLine(line, "normal", "center"))
            }
        }
        if (store["show_phone"] != false) {
            val phone = store["phone"] as String
            if (phone.isNotEmpty()) {
                // The phone number is cut to the width rather than wrapped.
                lines.add(ReceiptLine(("" + phone).take(width), "normal", "center"))
            }
        }
        lines.add(ReceiptLine(divider, "normal", "left"))
        lines.add(ReceiptLine(("" + sale["no"]).take(width), "normal", "left"))
        lines.add(ReceiptLine("" + date.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")), "normal", "left"))
        lines.add(ReceiptLine(("Kasir : " + (sale["user_name"] ?: "-")).take(width), "normal", "left"))
        val customerName = sale["customer_name"]
        if (customerName != null) {
            val category = sale["customer_category"]
            val categoryText = if (category == null) null else " ($category)"
            for (line in wrapText("" + customerName + (categoryText ?: ""), width)) lines.add(ReceiptLine(line, "normal", "left"))
        }
        lines.add(ReceiptLine(divider, "normal", "left"))
        // Overwritten by each item in turn. Each item's percentage label therefore uses its own
        // disc_value, defaulting to 0.0.
        var lastLineDisc = 0.0
        val itemMaps = ArrayList<Map<String, Any?>>(items.size)
        for (item in items) {
            val qty = (item["qty"] as Number).toLong()
            val price = (item["price"] as Number).toLong()
            val disc = (item["discount"] as Number).toLong()
            val discType = item["disc_type"]?.toString()
            lastLineDisc = (item["disc_value"] as? Number)?.toDouble() ?: 0.0
            for (line in wrapText(item["name"].toString(), width)) lines.add(ReceiptLine(line, "normal", "left"))
            val name = "  " + qty + " x " + CurrencyFormat.formatThousands(price)
            // The printed line amount is the gross qty × price, with the discount on its own line
            // below it. The item's line_total is copied from the sale data and is not recomputed
            // here.
            val total = qty * price
            lines.add(ReceiptLine(padLine(name, CurrencyFormat.formatThousands(total), width), "normal", "left"))
            if (disc > 0) {
                lines.add(ReceiptLine(padLine("  " + discountLabel(discType, lastLineDisc, disc), "-" + CurrencyFormat.formatThousands(disc), width), "normal", "left"))
            }
            itemMaps.add(mapOf(
                "name" to item["name"], "code" to item["code"], "qty" to qty, "price" to price,
                "gross" to total, "discount" to disc, "disc_type" to discType, "disc_value" to lastLineDisc,
                "disc_label" to (if (disc > 0) discountLabel(discType, lastLineDisc, disc) else null),
                "line_total" to (item["line_total"] as Number).toLong(),
            ))
        }
        lines.add(ReceiptLine(divider, "normal", "left"))
        // The printed Subtotal has item discounts already taken off. The raw subtotal is still
        // returned separately.
        val subtotalAfterItem = sale.getLongOrZero("subtotal") - sale.getLongOrZero("item_discount")
        lines.add(ReceiptLine(padLine("Subtotal", CurrencyFormat.formatThousands(subtotalAfterItem), width), "normal", "left"))
        val discTotal = sale.getLongOrZero("total_discount")
        val discTotalType = sale["disc_type"]?.toString()
        val discAll = (sale["disc_value"] as? Number)?.toDouble() ?: 0.0
        // Only "pct" discounts show their rate. For example, disc_value 2.5 prints "Diskon Total
        // 2,5%".
        val discLabel = if (discTotalType == "pct") "Diskon Total ${formatNumber(discAll)}%" else "Diskon Total"
        if (discTotal > 0) lines.add(ReceiptLine(padLine(discLabel, "-" + CurrencyFormat.formatThousands(discTotal), width), "normal", "left"))
        val shipping = sale.getLongOrZero("shipping")
        // A missing shipping_by is treated as "customer". Only then is the shipping amount
        // printed. When the store pays, the same label is printed with a free marker instead of an
        // amount.
        val shippingBy = sale["shipping_by"]?.toString() ?: "customer"
        if (shipping > 0 && shippingBy == "customer") {
            lines.add(ReceiptLine(padLine("Ongkos Kirim", CurrencyFormat.formatThousands(shipping), width), "normal", "left"))
        }
        if (shipping > 0 && shippingBy == "store") lines.add(ReceiptLine(padLine("Ongkos Kirim", "Gratis", width), "normal", "left"))
        lines.add(ReceiptLine(padLine("TOTAL", CurrencyFormat.formatThousands(sale.getLongOrZero("grand_total")), width), "bold", "left"))
        val method = sale["method"]?.toString()
        val depositUsed = sale.getLongOrZero("deposit_used")
        if (depositUsed > 0) lines.add(ReceiptLine(padLine("Deposit", CurrencyFormat.formatThousands(depositUsed), width), "normal", "left"))
        // Each known method prints its own payment lines, and any other method prints none. For
        // credit and transfer, the deposit is subtracted from paid_amount, so the deposit and the
        // cash paid appear as separate lines.
        when (method) {
            "credit" -> {
                lines.add(ReceiptLine(padLine("DP / Dibayar", CurrencyFormat.formatThousands(sale.getLongOrZero("paid_amount") - depositUsed), width), "normal", "left"))
                lines.add(ReceiptLine(padLine("Sisa (Kredit)", CurrencyFormat.formatThousands(sale.getLongOrZero("balance_due")), width), "bold", "left"))
            }
            "cash" -> {
                lines.add(ReceiptLine(padLine("Tunai", CurrencyFormat.formatThousands(sale.getLongOrZero("cash_received")), width), "normal", "left"))
                lines.add(ReceiptLine(padLine("Kembali", CurrencyFormat.formatThousands(sale.getLongOrZero("change_amount")), width), "normal", "left"))
            }
            "transfer" -> lines.add(ReceiptLine(padLine("Transfer", CurrencyFormat.formatThousands(sale.getLongOrZero("paid_amount") - depositUsed), width), "normal", "left"))
        }
        // The remaining deposit is shown only when a deposit was used and the sale carries a
        // balance value.
        if (depositUsed > 0 && sale["deposit_balance"] != null) {
            lines.add(ReceiptLine(padLine("Sisa deposit", CurrencyFormat.formatThousands(sale.getLongOrZero("deposit_balance")), width), "normal", "left"))
        }
        if (sale["status"] == "void") {
            lines.add(ReceiptLine(divider, "normal", "left"))
            lines.add(ReceiptLine("*** DIBATALKAN ***", "bold", "center"))
        }
        lines.add(ReceiptLine(divider, "normal", "left"))
        val footer = store["footer"] as String
        if (footer.isNotEmpty()) {
            // Each footer paragraph is wrapped on its own. Blank paragraphs produce no lines,
            // because wrapText returns an empty list for them.
            for (paragraph in footer.split('\n')) {
                for (line in wrapText(paragraph, width)) lines.add(ReceiptLine(line, "normal", "center"))
            }
        }
        return LinkedHashMap<String, Any?>().apply {
            put("store", store)
            put("sale_id", saleId)
            put("no", sale["no"])
            put("date", sale["date"])
            put("date_text", date.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")))
            put("time_text", date.format(DateTimeFormatter.ofPattern("HH:mm")))
            put("created_at", createdAt)
            put("cashier", sale["user_name"])
            put("customer", customerName?.let {
                mapOf("id" to sale["customer_id"], "name" to it, "category" to sale["customer_category"])
            })
            put("items", itemMaps)
            put("subtotal", sale.getLongOrZero("subtotal"))
            put("item_discount", sale.getLongOrZero("item_discount"))
            put("subtotal_after_item", subtotalAfterItem)
            put("total_discount", discTotal)
            put("disc_label", if (discTotal > 0) discLabel else null)
            put("shipping", shipping)
            put("shipping_by", shippingBy)
            put("grand_total", sale.getLongOrZero("grand_total"))
            put("method", method)
            put("method_label", AccountingQueries.paymentTypeLabel(method))
            put("cash_received", sale.getLongOrZero("cash_received"))
            put("change", sale.getLongOrZero("change_amount"))
            put("paid_amount", sale.getLongOrZero("paid_amount"))
            put("balance_due", sale.getLongOrZero("balance_due"))
            put("status", sale["status"])
            put("note", sale["note"])
            put("deposit_used", depositUsed)
            put("deposit_balance", sale["deposit_balance"])
            put("width", width)
            put("lines", lines.map { line -> mapOf("text" to line.text, "style" to line.style, "align" to line.align) })
            // Centered lines get left padding only. For example, with width 32, "TOKO" (length 4)
            // is padded to (32+4)/2 = 18 characters, which is 14 leading spaces.
            put("text", lines.joinToString("\n") { line ->
                if (line.align == "center") line.text.padStart((width + line.text.length) / 2) else line.text
            })
        }
    }

    /**
     * Used by getProduct and wherever a missing product must stop the request with a 404.
     */
    fun requireProduct(id: Long): Map<String, Any?> =
        DbMapUtils.queryRow(
            app.database,
            "SELECT p.*, c.name AS category FROM products p LEFT JOIN categories c ON c.id=p.category_id WHERE p.id=?",
            id,
        ) ?: throw ApiException("Barang tidak ditemukan", "NOT_FOUND", 404)

    /** Existing category by id; or the named category (created when new); or null. */
    fun resolveCategoryId(body: JsonObject): Long? {
        // An explicit category_id wins over a name. The id must already exist; a missing one is
        // reported through ApiErrors.throwBadRequest.
        JsonAccess.getLong(body, "category_id")?.let { number ->
            val id = number.toLong()
            DbMapUtils.queryRow(app.database, "SELECT id FROM categories WHERE id=?", id)
                ?: ApiErrors.throwBadRequest("Kategori tidak ditemukan")
            return id
        }
        // A blank or absent name means no category, and null is returned.
        val name = JsonAccess.getTrimmedString(body, "category").takeIf { !it.isNullOrEmpty() } ?: return null
        val existing = DbMapUtils.queryRow(app.database, "SELECT id FROM categories WHERE name=?", name)
        if (existing != null) return DbMapUtils.getLong("id", existing)
        // New categories are placed after all others. In an empty table COALESCE gives 0, so the
        // first sort value is 1.
        val sort = DbMapUtils.queryLong(app.database, "SELECT COALESCE(MAX(sort),0)+1 FROM categories")
        // The value returned by insert is used as the new category's id.
        return app.database.insert("INSERT INTO categories(name, sort) VALUES(?,?)", name, sort)
    }

    /**
     * Picks the file extension from the Content-Type header, matched by substring. Only when the
     * header names no known type does it inspect the leading bytes of the body. The file is
     * written under the images directory, and only its bare name is returned.
     */
    fun saveImage(store: ApiRequest, prefix: String): String {
        val contentType = (store.headers["content-type"] ?: "").lowercase()
        val extension = when {
            contentType.contains("png") -> "png"
            contentType.contains("webp") -> "webp"
            contentType.contains("jpeg") || contentType.contains("jpg") -> "jpg"
            else -> run {
                val bytes = store.body
                when {
                    // Each signature check also requires a minimum body length, so short bodies do
                    // not index out of range.
                    bytes.size > 4 && bytes[0] == 0x89.toByte() && bytes[1] == 0x50.toByte() -> "png"
                    bytes.size > 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() -> "jpg"
                    // The WebP check compares the four ASCII characters at offsets 8–11.
                    bytes.size > 12 && String(bytes, 8, 4, Charsets.US_ASCII) == "WEBP" -> "webp"
                    else -> throw ApiException("Format gambar harus PNG, JPEG, atau WebP", "BAD_REQUEST", 400)
                }
            }
        }
        val data = store.body
        // This check runs after type detection. An empty body with no usable Content-Type
        // therefore fails with the format error, not this one.
        if (data.isEmpty()) ApiErrors.throwBadRequest("Gambar kosong")
        // The limit is 1,048,576 bytes. Larger bodies get a 413 response with code TOO_LARGE.
        if (data.size > 1024 * 1024) throw ApiException("Gambar terlalu besar (maks 1024 KB)", "TOO_LARGE", 413)
        app.getImagesDir().mkdirs()
        // The name combines the caller's prefix with the current time in milliseconds.
        val file = "$prefix-${app.currentTime()}.$extension"
        File(app.getImagesDir(), file).writeBytes(data)
        return file
    }

    /**
     * A percentage discount shows its rate. Any other positive discount gets a plain label, and
     * zero gives an empty string.
     */
    fun discountLabel(type: String?, value: Double, amount: Long): String = when {
        type == "pct" -> "Diskon ${formatNumber(value)}%"
        amount > 0 -> "Diskon"
        else -> ""
    }

    companion object {
        /**
         * ByteArrayOutputStream.write(Int) keeps only the low 8 bits of each value.
         */
        fun writeBytes(stream: ByteArrayOutputStream, vararg bytes: Int) {
            bytes.forEach { stream.write(it) }
        }

        /**
         * Whole numbers lose their fraction, and other values use a decimal comma. For example,
         * 10.0 gives "10" and 2.5 gives "2,5".
         */
        fun formatNumber(value: Double): String =
            if (value % 1.0 == 0.0) value.toLong().toString() else value.toString().replace('.', ',')

        /** Left text, right text, padded to width with one space minimum. */
        fun padLine(left: String, right: String, width: Int): String {
            // For example, width 10, "Subtotal" and "500" give a gap of -1. Then keep = 10 − 3 − 1
            // = 6, and the result is "Subtot 500". The right text is never cut, so a right text
            // longer than the width overflows it.
            val gap = width - left.length - right.length
            if (gap >= 1) return left + " ".repeat(gap) + right
            val keep = max(0, width - right.length - 1)
            return left.take(keep) + " " + right
        }

        /**
         * Splits on single spaces and drops empty pieces, so runs of spaces collapse. A word
         * longer than the width is cut into width-sized chunks. For example, width 5 and "ab
         * cdefghijk l" give ["ab", "cdefg", "hijk", "l"]. Empty text returns an empty list.
         */
        fun wrapText(text: String, width: Int): ArrayList<String> {
            val result = ArrayList<String>()
            var line = StringBuilder()
            for (word in text.split(' ').filter { it.isNotEmpty() }) {
                var rest = word
                while (rest.length > width) {
                    // The partial line is flushed first so the word's chunks start on fresh lines.
                    if (line.isNotEmpty()) {
                        result.add(line.toString())
                        line = StringBuilder()
                    }
                    result.add(rest.take(width))
                    rest = rest.substring(width)
                }
                when {
                    line.isEmpty() -> line.append(rest)
                    line.length + 1 + rest.length <= width -> line.append(" ").append(rest)
                    else -> {
                        result.add(line.toString())
                        line = StringBuilder(rest)
                    }
                }
            }
            if (line.isNotEmpty()) result.add(line.toString())
            return result
        }

        /** Reads a numeric value as Long, defaulting to 0. */
        fun LinkedHashMap<String, Any?>.getLongOrZero(key: String): Long = (this[key] as? Number)?.toLong() ?: 0L

        /**
         * One aggregate query covers all products. The per-product figures are then computed in
         * memory from that product's stock, its created_at time and the settings read below.
         */
        fun buildStockStats(context: ProductContext, products: List<Map<String, Any?>>): java.util.HashMap<Long, ProductStats> {
            val app = context.app
            val today = DateUtils.epochMillisToLocalDate(app.currentTime())
            val doi = app.getDoubleSetting("doi_threshold", 7.0)
            val orderDays = app.getDoubleSetting("order_days", 7.0)
            // Both day thresholds are kept at 1 or more, so that comparisons against them always
            // mean something.
            val badStockDays = max(1L, app.getLongSetting("bad_stock_days", 45L))
            val overstockDays = max(1.0, app.getDoubleSetting("overstock_days", 30.0))
            // The window runs from today minus 29 days through today, 30 days inclusive. Both
            // bounds are ISO yyyy-MM-dd strings from LocalDate.toString.
            val since = today.minusDays(29).toString()
            val soldMap = java.util.HashMap<Long, Pair<Any?, Any?>>()
            // sold30 sums quantities only inside the window, while last is the latest date of any
            // done sale. A product can therefore have a last sale but zero sold30.
            for (row in app.database.query(
                "SELECT si.product_id AS pid, SUM(CASE WHEN s.date>=? AND s.date<=? THEN si.qty ELSE 0 END) AS sold30,\n               MAX(s.date) AS last FROM sale_items si JOIN sales s ON s.id=si.sale_id\n               WHERE s.status='done' GROUP BY si.product_id",
                since,
                today.toString(),
            )) {
                val pid = DbMapUtils.getLong("pid", row)
                val sold = DbMapUtils.getLong("sold30", row)
                val last = DbMapUtils.getString("last", row)
                soldMap[pid] = sold to last
            }
            val result = java.util.HashMap<Long, ProductStats>()
            val now = app.currentTime()
            for (product in products) {
                val id = DbMapUtils.getLong("id", product)
                val stock = DbMapUtils.getLong("stock", product)
                val pair = soldMap[id]
                val sold30 = (pair?.first as? Number)?.toLong() ?: 0L
                val lastSold = pair?.second as? String
                val createdAt = DbMapUtils.getLong("created_at", product)
                val daily = sold30.toDouble() / 30
                // Days of stock left, rounded to one decimal, and null when nothing sold. For
                // example, stock 20 with sold30 60 gives daily 2.0 and 10.0 days.
                val daysLeft = if (sold30 > 0) (stock / daily * 10).roundToLong() / 10.0 else null
                val gap = sold30.toDouble() * orderDays - stock.toDouble() * 30
                // Suggests enough units to cover orderDays of sales at the 30-day rate. With stock
                // 5, sold30 60 and orderDays 7, gap = 420 − 150 = 270, so suggest = 9 (14 needed
                // minus 5 on hand). The epsilons stop float noise from rounding an exact result up
                // or down.
                val suggest = if (gap <= 1e-9) 0L else ceil(gap / 30 - 1e-9).toLong()
                // A date that cannot be parsed is treated as never sold.
                val lastDate = lastSold?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
                val daysSince = lastDate?.let { today.toEpochDay() - it.toEpochDay() }
                // Whole days since creation, from milliseconds.
                val daysOld = (now - createdAt) / 86_400_000
                val needsOrder = sold30 > 0 && stock.toDouble() / daily < doi
                // At most one flag is set, in this order: "order" when stock covers fewer than doi
                // days, "bad" for stocked items with no sale in badStockDays that are at least
                // that old, and "over" when stock covers more than overstockDays. In the 5-unit
                // example, 2.5 < 7 gives "order".
                val badStock = !needsOrder && stock > 0 && (daysSince == null || daysSince >= badStockDays) && daysOld >= badStockDays
                val over = !needsOrder && !badStock &&
                    sold30 > 0 && stock > 0 && stock.toDouble() / daily > overstockDays
                result[id] = ProductStats(
                    sold30, DecimalRounding.round(daily), daysLeft, suggest,
                    if (needsOrder) "order" else if (badStock) "bad" else if (over) "over" else null,
                    lastSold, daysSince,
                )
            }
            return result
        }
    }
}

/** One product's sales figures over the last 30 days, as buildStockStats computes them. */
class ProductStats(
    val sold30: Long,
    val avgDaily: Double,
    val daysLeft: Double?,
    val suggest: Long,
    val flag: String?,
    val lastSold: String?,
    val daysSinceSold: Long?,
)
