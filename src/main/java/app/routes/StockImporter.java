/*
 * Prepares an initial-stock import from an uploaded spreadsheet: parseRows finds the header row,
 * maps columns by alias, validates each data row and then matches it to active products by code,
 * barcode or name, giving each row an action and a message. Parsing only reads the database.
 * findOrCreateCategory resolves category names to ids through a cache the caller owns and inserts
 * missing categories, and getStockStatus reports the settings stored by a completed import.
 * Problems with the file as a whole end the call through ApiErrors.throwBadRequest.
 */
package app.routes;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import app.core.AlphanumericNormalizer;
import app.core.ApiErrors;
import app.core.DbMapUtils;
import app.core.SpreadsheetReader;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class StockImporter {
    /** Normalized header names accepted for each import field. */
    public static final List COLUMN_ALIASES = CollectionsKt.listOf(new Pair("code", CollectionsKt.listOf("kode", "kodebarang", "sku")), new Pair("barcode", CollectionsKt.listOf("barcode", "kodebarcode")), new Pair("name", CollectionsKt.listOf("namabarang", "nama", "namaproduk", "produk", "barang")), new Pair("category", CollectionsKt.listOf("kategori", "category")), new Pair("price", CollectionsKt.listOf("hargajual", "harga", "hargaecer")), new Pair("cost", CollectionsKt.listOf("hargamodal", "modal", "hpp", "hargabeli")), new Pair("stock", CollectionsKt.listOf("stokawal", "stok", "stock", "qty", "jumlah")));
    public final AppDatabase app;

    public StockImporter(AppDatabase app) {
        Intrinsics.checkNotNullParameter(app, "app");
        this.app = app;
    }

    /** Reads the spreadsheet rows, validates them and matches them against active products. */
    public final ArrayList parseRows(byte[] bytes) {
        // Rows can differ in length; cellValue tolerates rows too short to reach a column.
        ArrayList sheetRows = SpreadsheetReader.readRows(bytes);
        Iterator<List<String>> it = sheetRows.iterator();
        // the header row is the first one that has a product-name column
        int headerIndex = 0;
        findHeader:
        while (true) {
            if (!it.hasNext()) {
                headerIndex = -1;
                break;
            }
            // Empty rows are skipped but still counted, so the index stays aligned with sheetRows.
            List<String> headerCandidate = it.next();
            if (!headerCandidate.isEmpty()) {
                for (String headerCell : headerCandidate) {
                    String normalized = AlphanumericNormalizer.normalizeAlphanumeric(headerCell);
                    if (normalized.equals("nama") || normalized.equals("namabarang") || normalized.equals("namaproduk")) {
                        break findHeader;
                    }
                }
            }
            headerIndex++;
        }
        // Without a name column the file is rejected before any other check.
        if (headerIndex < 0) {
            ApiErrors.throwBadRequest("Kolom \"Nama Barang\" tidak ditemukan. Pakai file contoh dari tombol Download.");
            throw null;
        }
        Iterable headerRow = (Iterable) sheetRows.get(headerIndex);
        ArrayList normalizedHeaders = new ArrayList(CollectionsKt.collectionSizeOrDefault(headerRow, 10));
        Iterator headerCellIterator = headerRow.iterator();
        while (headerCellIterator.hasNext()) {
            normalizedHeaders.add(AlphanumericNormalizer.normalizeAlphanumeric((String) headerCellIterator.next()));
        }
        List headers = normalizedHeaders;
        // Maps each field to the first header position whose normalized text equals one of its
        // aliases; unmatched fields are left out, so cellValue returns null for them. Headers
        // normalizing to no, namabarang and stok give name 1 and stock 2.
        HashMap columns = new HashMap();
        for (Pair pair : (List<Pair>) COLUMN_ALIASES) {
            String field = (String) pair.getFirst();
            List aliases = (List) pair.getSecond();
            Iterator headerIterator = headers.iterator();
            int column = 0;
            findColumn:
            while (true) {
                if (!headerIterator.hasNext()) {
                    column = -1;
                    break;
                }
                String header = (String) headerIterator.next();
                if (aliases == null || !aliases.isEmpty()) {
                    Iterator aliasIterator = aliases.iterator();
                    while (aliasIterator.hasNext()) {
                        if (Intrinsics.areEqual(aliasIterator.next(), header)) {
                            break findColumn;
                        }
                    }
                }
                column++;
            }
            if (column >= 0) {
                columns.put(field, Integer.valueOf(column));
            }
        }
        // Stock is the only required column besides the name.
        if (!columns.containsKey("stock")) {
            ApiErrors.throwBadRequest("Kolom \"Stok Awal\" tidak ditemukan. Pakai file contoh dari tombol Download.");
            throw null;
        }
        ArrayList stockRows = new ArrayList();
        int size = sheetRows.size();
        // Only rows below the header are read, so title rows above it are ignored.
        for (int rowIndex = headerIndex + 1; rowIndex < size; rowIndex++) {
            List cells = (List) sheetRows.get(rowIndex);
            if (!cells.isEmpty()) {
                boolean hasValue = false;
                Iterator cellIterator = cells.iterator();
                while (cellIterator.hasNext()) {
                    String cell = (String) cellIterator.next();
                    if (!StringsKt.isBlank(cell)) {
                        hasValue = true;
                        break;
                    }
                }
                if (hasValue) {
                    String name = cellValue(columns, cells, "name");
                    String code = cellValue(columns, cells, "code");
                    String stockText = cellValue(columns, cells, "stock");
                    // A row with only price, cost or category filled, and no name, code, stock or
                    // barcode, is dropped without any message.
                    if (!(name == null && code == null && stockText == null && cellValue(columns, cells, "barcode") == null)) {
                        Double stockNumber = SpreadsheetReader.parseNumber(stockText);
                        // One-based sheet row number used in messages, so the first sheet row is
                        // 1.
                        int rowNumber = rowIndex + 1;
                        String barcode = cellValue(columns, cells, "barcode");
                        if (barcode != null) {
                            Double barcodeNumber = SpreadsheetReader.parseNumber(barcode);
                            if (barcodeNumber != null) {
                                // only barcodes in scientific notation are rewritten as whole numbers
                                if (!StringsKt.contains(barcode, 'E', true)) {
                                    barcodeNumber = null;
                                }
                                if (barcodeNumber != null) {
                                    // If the text parses to 8.99e12 it becomes 8990000000000;
                                    // barcodes without an E keep their text, including leading
                                    // zeros.
                                    String digits = Long.valueOf((long) barcodeNumber.doubleValue()).toString();
                                    if (digits != null) {
                                        barcode = digits;
                                    }
                                }
                            }
                        }
                        String category = cellValue(columns, cells, "category");
                        Number priceNumber = SpreadsheetReader.parseNumber(cellValue(columns, cells, "price"));
                        // Price is rounded to a whole number, so 12500.6 becomes 12501, while cost
                        // stays a Double.
                        Long price = priceNumber != null ? Long.valueOf(Math.round(priceNumber.doubleValue())) : null;
                        Double cost = SpreadsheetReader.parseNumber(cellValue(columns, cells, "cost"));
                        // Stock is rounded for the row, but the whole-number check below uses the
                        // raw value, so 3.4 is reported as an error rather than stored as 3.
                        StockRow stockRow = new StockRow(rowNumber, code, name, barcode, category, price, cost, stockNumber != null ? Long.valueOf(Math.round(stockNumber.doubleValue())) : null);
                        // The first failing check decides the row. A row with empty stock is
                        // marked skip and gets none of the later checks, so a bad price on that
                        // row is not reported.
                        if (stockText == null) {
                            stockRow.action = "skip";
                            stockRow.message = "Stok Awal kosong — tidak diubah";
                        } else if (stockNumber == null) {
                            stockRow.action = "error";
                            stockRow.message = "Stok Awal \"" + stockText + "\" bukan angka";
                        } else if (stockNumber.doubleValue() < 0.0d) {
                            stockRow.action = "error";
                            stockRow.message = "Stok Awal tidak boleh minus";
                        } else if (stockNumber.doubleValue() % 1.0d != 0.0d) {
                            stockRow.action = "error";
                            stockRow.message = "Stok Awal harus bilangan bulat";
                        } else if (cellValue(columns, cells, "price") != null && price == null) {
                            stockRow.action = "error";
                            stockRow.message = "Harga Jual bukan angka";
                        } else if (cellValue(columns, cells, "cost") != null && cost == null) {
                            stockRow.action = "error";
                            stockRow.message = "Harga Modal bukan angka";
                        } else if ((price != null ? price.longValue() : 0L) < 0 || (cost != null ? cost.doubleValue() : 0.0d) < 0.0d) {
                            stockRow.action = "error";
                            stockRow.message = "Harga tidak boleh minus";
                        }
                        stockRows.add(stockRow);
                        // Reached when the 5001st kept row is added, which rejects the whole file
                        // and not just the extra rows.
                        if (stockRows.size() > 5000) {
                            ApiErrors.throwBadRequest("Maksimal 5000 barang per file");
                            throw null;
                        }
                    }
                }
            }
        }
        if (stockRows.isEmpty()) {
            ApiErrors.throwBadRequest("Tidak ada data barang di file");
            throw null;
        }
        // Only active products are candidates, so a row naming an inactive product cannot match
        // it.
        ArrayList products = this.app.database.query("SELECT id, code, barcode, name, stock, price, avg_cost FROM products WHERE active=1");
        // Pre-sizes the map for the product count, with at least 16 buckets.
        int codeCapacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(products, 10));
        if (codeCapacity < 16) {
            codeCapacity = 16;
        }
        LinkedHashMap byCode = new LinkedHashMap(codeCapacity);
        Iterator codeIterator = products.iterator();
        while (codeIterator.hasNext()) {
            Object product = codeIterator.next();
            String productCode = DbMapUtils.getString("code", (Map) product);
            // Products without a code are keyed by an empty string; cellValue never returns an
            // empty string, so that key is never looked up.
            if (productCode == null) {
                productCode = "";
            }
            String codeKey = productCode.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(codeKey, "toLowerCase(...)");
            // When two products share a lower-cased code, the later one replaces the earlier, so
            // only that one can be matched; the name map below works the same way.
            byCode.put(codeKey, product);
        }
        ArrayList withBarcode = new ArrayList();
        Iterator barcodeIterator = products.iterator();
        while (barcodeIterator.hasNext()) {
            Object product = barcodeIterator.next();
            String barcode = DbMapUtils.getString("barcode", (Map) product);
            if (barcode != null) {
                if (!StringsKt.isBlank(barcode)) {
                    withBarcode.add(product);
                }
            }
        }
        int barcodeCapacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(withBarcode, 10));
        if (barcodeCapacity < 16) {
            barcodeCapacity = 16;
        }
        LinkedHashMap byBarcode = new LinkedHashMap(barcodeCapacity);
        Iterator withBarcodeIterator = withBarcode.iterator();
        while (withBarcodeIterator.hasNext()) {
            Object product = withBarcodeIterator.next();
            String productBarcode = DbMapUtils.getString("barcode", (Map) product);
            Intrinsics.checkNotNull(productBarcode);
            // Barcodes are keyed exactly as stored, with no trimming or case change, unlike codes
            // and names.
            byBarcode.put(productBarcode, product);
        }
        int nameCapacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(products, 10));
        if (nameCapacity < 16) {
            nameCapacity = 16;
        }
        LinkedHashMap byName = new LinkedHashMap(nameCapacity);
        Iterator nameIterator = products.iterator();
        while (nameIterator.hasNext()) {
            Object product = nameIterator.next();
            String productName = DbMapUtils.getString("name", (Map) product);
            if (productName == null) {
                productName = "";
            }
            String nameKey = StringsKt.trim(productName).toString().toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(nameKey, "toLowerCase(...)");
            byName.put(nameKey, product);
        }
        // The first map records the row that first claimed each matched product, skip rows
        // included, so any later row for that product becomes an error; the second does the same
        // for new products by trimmed lower-cased name.
        HashMap firstRowByProduct = new HashMap();
        HashMap firstRowByName = new HashMap();
        for (Object element : stockRows) {
            StockRow stockRow = (StockRow) element;
            String code = stockRow.code;
            String name = stockRow.name;
            // match an existing product by code, then barcode, then name
            Map map = null;
            if (code != null) {
                String codeKey = code.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(codeKey, "toLowerCase(...)");
                map = (Map) byCode.get(codeKey);
            }
            if (map == null && stockRow.barcode != null) {
                map = (Map) byBarcode.get(stockRow.barcode);
            }
            if (map == null && name != null) {
                String nameKey = StringsKt.trim(name).toString().toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(nameKey, "toLowerCase(...)");
                map = (Map) byName.get(nameKey);
            }
            // Error rows keep their message but still show the matched product's stock and name.
            if (stockRow.action.equals("error")) {
                if (map != null) {
                    stockRow.currentStock = DbMapUtils.getLong("stock", map);
                    stockRow.currentName = DbMapUtils.getString("name", map);
                }
            } else {
                int rowNumber = stockRow.rowNumber;
                if (map != null) {
                    long productId = DbMapUtils.getLong("id", map);
                    Integer firstRow = (Integer) firstRowByProduct.get(Long.valueOf(productId));
                    if (firstRow != null) {
                        stockRow.action = "error";
                        stockRow.message = "Barang sama dengan baris " + firstRow;
                    } else {
                        firstRowByProduct.put(Long.valueOf(productId), Integer.valueOf(rowNumber));
                        stockRow.id = productId;
                        stockRow.currentStock = DbMapUtils.getLong("stock", map);
                        stockRow.currentName = DbMapUtils.getString("name", map);
                        stockRow.currentPrice = DbMapUtils.getLong("price", map);
                        stockRow.currentCost = DbMapUtils.getDouble("avg_cost", map);
                        // A matched row with empty stock stays skip, yet it still claims the
                        // product against later rows.
                        if (!stockRow.action.equals("skip")) {
                            stockRow.action = "update";
                        }
                    }
                } else if (!stockRow.action.equals("skip")) {
                    // An unmatched row can become new only when it has a name.
                    if (name == null) {
                        stockRow.action = "error";
                        stockRow.message = "Nama Barang wajib diisi untuk barang baru";
                    } else if (code == null || !byCode.containsKey(code.toLowerCase(Locale.ROOT))) {
                        String nameKey = StringsKt.trim(name).toString().toLowerCase(Locale.ROOT);
                        Intrinsics.checkNotNullExpressionValue(nameKey, "toLowerCase(...)");
                        Integer firstRow = (Integer) firstRowByName.get(nameKey);
                        if (firstRow != null) {
                            stockRow.action = "error";
                            stockRow.message = "Barang sama dengan baris " + firstRow;
                        } else {
                            firstRowByName.put(nameKey, Integer.valueOf(rowNumber));
                            stockRow.action = "new";
                        }
                    } else {
                        stockRow.action = "error";
                        stockRow.message = "Kode " + code + " sudah dipakai";
                    }
                } else if (name == null && code != null) {
                    stockRow.action = "error";
                    stockRow.message = "Kode " + code + " tidak ditemukan";
                }
            }
        }
        return stockRows;
    }

    /**
     * Returns null for a null or blank name; otherwise the id comes from the cache, then from a
     * case-insensitive lookup, then from a new row sorted after the current maximum (1 on an empty
     * table). The id is cached under the trimmed lower-cased name, so " Minuman " and "minuman"
     * share one entry and one database row.
     */
    public static final Long findOrCreateCategory(HashMap cache, StockImporter importer, String categoryName) {
        if (categoryName == null) {
            return null;
        }
        String name = StringsKt.trim(categoryName).toString();
        if (name.length() <= 0) {
            name = null;
        }
        if (name == null) {
            return null;
        }
        String key = name.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(key, "toLowerCase(...)");
        Long cached = (Long) cache.get(key);
        if (cached != null) {
            return cached;
        }
        Map<String, Object> existing = DbMapUtils.queryRow(importer.app.database, "SELECT id FROM categories WHERE name=? COLLATE NOCASE", name);
        long id = existing != null ? DbMapUtils.getLong("id", existing) : importer.app.database.insert("INSERT INTO categories(name, sort) VALUES(?,?)", name, Long.valueOf(DbMapUtils.queryLong(importer.app.database, "SELECT COALESCE(MAX(sort),0)+1 FROM categories")));
        Long newId = Long.valueOf(id);
        String newKey = name.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(newKey, "toLowerCase(...)");
        cache.put(newKey, newId);
        return Long.valueOf(id);
    }

    /**
     * Returns the trimmed cell for a field, or null when the field has no column, the row is too
     * short to reach it, or the trimmed cell is empty.
     */
    public static final String cellValue(HashMap columns, List cells, String field) {
        String trimmed;
        Integer column = (Integer) columns.get(field);
        if (column == null) {
            return null;
        }
        String cell = (String) CollectionsKt.getOrNull(cells, column.intValue());
        if (cell != null && (trimmed = StringsKt.trim(cell).toString()) != null) {
            if (trimmed.length() > 0) {
                return trimmed;
            }
        }
        return null;
    }

    /**
     * Builds an ordered status map: done is true only when stock_initial_at is positive, done_at
     * is null otherwise, products counts the active products at call time, and can_undo also needs
     * a non-empty stock_initial_undo setting.
     */
    public final LinkedHashMap getStockStatus() {
        AppDatabase app = this.app;
        long doneAt = app.getLongSetting("stock_initial_at", 0L);
        String undo;
        return MapsKt.linkedMapOf(new Pair("done", Boolean.valueOf(doneAt > 0)),
                new Pair("done_at", doneAt > 0 ? Long.valueOf(doneAt) : null),
                new Pair("by", app.getSetting("stock_initial_by")),
                new Pair("file", app.getSetting("stock_initial_file")),
                new Pair("count", Long.valueOf(app.getLongSetting("stock_initial_count", 0))),
                new Pair("pcs", Long.valueOf(app.getLongSetting("stock_initial_pcs", 0))),
                new Pair("products", Long.valueOf(DbMapUtils.queryLong(app.database, "SELECT COUNT(*) FROM products WHERE active=1"))),
                new Pair("can_undo", Boolean.valueOf(doneAt > 0 && (undo = app.getSetting("stock_initial_undo")) != null && undo.length() != 0)));
    }
}
