/*
 * Turns an uploaded spreadsheet into a list of ProductRow previews, each marked new, update, same,
 * example or error, and parse itself only reads the products and categories tables. parse finds
 * the header row and maps each import column to a cell position through COLUMNS. It then loads all
 * active products into lookup maps by code, barcode and name, and checks each data row in order.
 * Per-file maps catch rows that repeat a barcode, an existing product or a new name.
 * resolveCategoryId finds or inserts a category and remembers it in a cache owned by the caller;
 * formatNumber builds change text and cell reads cells.
 */
package app.routes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.actions.DatabaseHelper;
import app.core.ApiErrors;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import app.core.AlphanumericNormalizer;
import app.core.DbMapUtils;
import app.core.SpreadsheetReader;

/**
 * Reads a product spreadsheet and checks every row against the products already stored.
 */
public final class ProductImporter {
    /** Accepted (normalized) header names for each import column. */
    public static final List COLUMNS;
    /**
     * Holds the database that serves every query in this class; resolveCategoryId reaches it
     * through the importer passed in.
     */
    public final AppDatabase app;

    static {
        // Each entry pairs an internal column key with the normalized header spellings accepted
        // for it; parse takes, for each key, the leftmost header that matches any of its aliases.
        Pair[] columns = new Pair[7];
        List codeHeaders = Arrays.asList(new String[]{"kode", "kodebarang", "sku"});
        columns[0] = new Pair("code", codeHeaders);
        List barcodeHeaders = Arrays.asList(new String[]{"barcode", "kodebarcode"});
        columns[1] = new Pair("barcode", barcodeHeaders);
        List nameHeaders = Arrays.asList(new String[]{"namabarang", "nama", "namaproduk", "produk", "barang"});
        columns[2] = new Pair("name", nameHeaders);
        List categoryHeaders = Arrays.asList(new String[]{"kategori", "category"});
        columns[3] = new Pair("category", categoryHeaders);
        List priceHeaders = Arrays.asList(new String[]{"hargajual", "harga", "hargaecer"});
        columns[4] = new Pair("price", priceHeaders);
        List costHeaders = Arrays.asList(new String[]{"hargamodal", "hargadasar", "modal", "hpp", "hargabeli"});
        columns[5] = new Pair("cost", costHeaders);
        List stockHeaders = Arrays.asList(new String[]{"stokawalbarangbaru", "stokawal", "stok", "stock", "qty", "jumlah"});
        columns[6] = new Pair("stock", stockHeaders);
        COLUMNS = Arrays.asList(columns);
    }

    public ProductImporter(AppDatabase app) {
        this.app = app;
    }

    /**
     * Returns the id of the category with the given name, creating it when missing.
     * Results are cached by lower-cased name.
     */
    public static final Long resolveCategoryId(HashMap<String, Long> cache, ProductImporter importer, String name) {
        // A name that trims to empty is treated like null, so a blank category cell yields null
        // and no category is created.
        if (name != null) {
            String trimmed = StringsKt.trim((CharSequence) name).toString();
            if (trimmed.length() <= 0) {
                trimmed = null;
            }
            if (trimmed != null) {
                Locale locale = Locale.ROOT;
                // The cache key is the name lower-cased with Locale.ROOT, matching the NOCASE
                // lookup below, so "Snack" and "snack" resolve to one id after the first call.
                Long cached = cache.get(trimmed.toLowerCase(locale));
                if (cached != null) {
                    return cached.longValue();
                }
                Map existing = DbMapUtils.queryRow(importer.app.database, "SELECT id FROM categories WHERE name=? COLLATE NOCASE", trimmed);
                long id;
                if (existing != null) {
                    id = DbMapUtils.getLong("id", existing);
                } else {
                    Object[] args = new Object[2];
                    args[0] = trimmed;
                    DatabaseHelper db = importer.app.database;
                    // A new category goes after the current last one: with sorts 1 to 4 stored the
                    // new sort is 5, and on an empty table COALESCE gives 0+1 = 1.
                    args[1] = DbMapUtils.queryLong(db, "SELECT COALESCE(MAX(sort),0)+1 FROM categories");
                    id = db.insert("INSERT INTO categories(name, sort) VALUES(?,?)", args);
                }
                // Both found and newly inserted ids are cached, so a later call with the same name
                // and cache skips the query and never inserts a second time.
                cache.put(trimmed.toLowerCase(locale), id);
                return id;
            }
        }
        return null;
    }

    /** Formats a number with dots as thousands separators. */
    public static String formatNumber(long value) {
        // %,d groups digits with the default locale's separator; where that separator is a comma,
        // 1234567 becomes "1,234,567" and then "1.234.567".
        return String.format("%,d", value).replace(',', '.');
    }

    /** Returns the trimmed, non-empty cell of the given column, or null. */
    public static final String cell(HashMap<String, Integer> columnIndex, List<String> cells, String key) {
        // A column missing from the header has no index, so its cell reads as null.
        Integer index = columnIndex.get(key);
        if (index != null) {
            // getOrNull returns null when the row is shorter than the index, which covers rows
            // with missing trailing cells.
            String value = (String) CollectionsKt.getOrNull(cells, index.intValue());
            if (value != null) {
                String trimmed = StringsKt.trim((CharSequence) value).toString();
                if (trimmed.length() > 0) {
                    return trimmed;
                }
            }
        }
        return null;
    }

    /**
     * Throws through ApiErrors when the name or price header is missing, past 5000 result rows, or
     * when no data row remains; otherwise returns one ProductRow per non-blank row that has a
     * name, code or barcode, in sheet order.
     */
    public final ArrayList parse(byte[] bytes) {
        ArrayList rows = SpreadsheetReader.readRows(bytes);
        // The header row is the first row that has a product name column.
        Iterator iterator = rows.iterator();
        // Counts the rows passed and ends as the header row's index, or -1 when none qualifies.
        // Only the three name spellings mark a header, so a sheet whose name column is titled
        // "produk" is rejected here even though COLUMNS accepts it.
        int headerIndex = 0;
        findHeader:
        while (true) {
            if (!iterator.hasNext()) {
                headerIndex = -1;
                break;
            }
            List row = (List) iterator.next();
            for (String text : (List<String>) row) {
                String header = AlphanumericNormalizer.normalizeAlphanumeric(text);
                if (!header.equals("nama") && !header.equals("namabarang") && !header.equals("namaproduk")) {
                    continue;
                }
                // Leaving the outer loop here skips the increment, so headerIndex keeps the
                // current row's index.
                break findHeader;
            }
            headerIndex++;
        }
        if (headerIndex < 0) {
            ApiErrors.throwBadRequest("Kolom \"Nama Barang\" tidak ditemukan. Pakai file contoh dari tombol Download.");
            throw null;
        }
        Iterable headerRow = (Iterable) rows.get(headerIndex);
        ArrayList<String> headers = new ArrayList<>();
        for (String text : (Iterable<String>) headerRow) {
            headers.add(AlphanumericNormalizer.normalizeAlphanumeric(text));
        }
        // Only columns found in the header get an entry, and cell returns null for the others.
        HashMap<String, Integer> columnIndex = new HashMap<>();
        for (Pair column : (List<Pair>) COLUMNS) {
            String key = (String) column.getFirst();
            List<String> aliases = (List<String>) column.getSecond();
            int index = -1;
            for (int position = 0; position < headers.size(); position++) {
                if (aliases.contains(headers.get(position))) {
                    index = position;
                    break;
                }
            }
            if (index >= 0) {
                columnIndex.put(key, index);
            }
        }
        // Price is the only required column besides the name; code, barcode, category, cost and
        // stock may all be absent.
        if (!columnIndex.containsKey("price")) {
            ApiErrors.throwBadRequest("Kolom \"Harga Jual\" tidak ditemukan. Pakai file contoh dari tombol Download.");
            throw null;
        }
        // Only active products take part in matching, so a row cannot match a deactivated product.
        ArrayList products = this.app.database.query("SELECT p.id, p.code, p.barcode, p.name, p.price, p.avg_cost, p.stock, c.name AS cat FROM products p LEFT JOIN categories c ON c.id=p.category_id WHERE p.active=1");
        // Later products overwrite earlier ones on equal keys. Products without a code share the
        // key "", which cell never returns, so they are never matched by code.
        LinkedHashMap byCode = new LinkedHashMap<>();
        for (Object product : products) {
            String code = DbMapUtils.getString("code", (Map) product);
            if (code == null) {
                code = "";
            }
            byCode.put(code.toLowerCase(Locale.ROOT), product);
        }
        // Blank barcodes are left out so an empty stored barcode cannot match or conflict with any
        // row.
        ArrayList withBarcode = new ArrayList<>();
        for (Object product : products) {
            String barcode = DbMapUtils.getString("barcode", (Map) product);
            if (barcode != null && !StringsKt.isBlank(barcode)) {
                withBarcode.add(product);
            }
        }
        LinkedHashMap byBarcode = new LinkedHashMap<>();
        for (Object product : withBarcode) {
            String barcode = DbMapUtils.getString("barcode", (Map) product);
            byBarcode.put(barcode, product);
        }
        // Names are keyed trimmed and lower-cased, the same form used for the row lookups below.
        LinkedHashMap byName = new LinkedHashMap<>();
        for (Object product : products) {
            String name = DbMapUtils.getString("name", (Map) product);
            if (name == null) {
                name = "";
            }
            byName.put(StringsKt.trim((CharSequence) name).toString().toLowerCase(Locale.ROOT), product);
        }
        // Per-file maps from a matched product id, a new product name or a barcode to the row
        // number that claimed it first; later rows that repeat a key are rejected.
        HashMap<Long, Integer> rowByProduct = new HashMap<>();
        HashMap<String, Integer> rowByNewName = new HashMap<>();
        HashMap<String, Integer> rowByBarcode = new HashMap<>();
        ArrayList<ProductRow> result = new ArrayList<>();
        int size = rows.size();
        // Data starts right after the header; rows above it are ignored.
        for (int i = headerIndex + 1; i < size; i++) {
            List<String> cells = (List<String>) rows.get(i);
            boolean hasValue = false;
            for (String text : cells) {
                if (!StringsKt.isBlank(text)) {
                    hasValue = true;
                    break;
                }
            }
            // Rows whose cells are all blank are skipped silently and do not count toward the 5000
            // limit.
            if (!hasValue) {
                continue;
            }
            String name = cell(columnIndex, cells, "name");
            String code = cell(columnIndex, cells, "code");
            String barcode = cell(columnIndex, cells, "barcode");
            // A row with none of name, code or barcode is skipped too, even if it holds a price or
            // stock.
            if (name == null && code == null && barcode == null) {
                continue;
            }
            if (barcode != null) {
                // Spreadsheets may store barcodes as numbers in scientific notation or with ".0".
                if (StringsKt.contains(barcode, 'E', true)) {
                    // For example "1.5E3" parses and is cast to a long, giving "1500" and dropping
                    // any fraction; text that does not parse is kept as is.
                    Double number = SpreadsheetReader.parseNumber(barcode);
                    if (number != null) {
                        barcode = Long.valueOf((long) number.doubleValue()).toString();
                    }
                } else if (barcode.endsWith(".0")) {
                    // Only a trailing ".0" is stripped, so "12345.0" becomes "12345" while other
                    // decimals are kept.
                    barcode = barcode.substring(0, barcode.length() - 2);
                }
            }
            String priceText = cell(columnIndex, cells, "price");
            String costText = cell(columnIndex, cells, "cost");
            String stockText = cell(columnIndex, cells, "stock");
            // Row numbers are one-based: with the header at index 0, the first data row is index 1
            // and row number 2.
            int rowNumber = i + 1;
            String categoryText = cell(columnIndex, cells, "category");
            Double parsedPrice = SpreadsheetReader.parseNumber(priceText);
            // Price and stock are rounded to whole numbers, so 12500.6 becomes 12501, while cost
            // stays a double. A null result is later checked against the cell text to tell an
            // empty cell from a non-numeric one.
            Long priceValue = parsedPrice != null ? Long.valueOf(Math.round(parsedPrice.doubleValue())) : null;
            Double costValue = SpreadsheetReader.parseNumber(costText);
            Double parsedStock = SpreadsheetReader.parseNumber(stockText);
            Long stockValue = parsedStock != null ? Long.valueOf(Math.round(parsedStock.doubleValue())) : null;
            ProductRow row = new ProductRow(rowNumber, code, barcode, name, categoryText, priceValue, costValue, stockValue);
            List<String> changes = row.changes;
            // The row is added before any check, so error and example rows also appear in the
            // result and count toward the limit.
            result.add(row);
            if (result.size() > 5000) {
                ApiErrors.throwBadRequest("Maksimal 5000 barang per file");
                throw null;
            }
            // Template example rows start with "CONTOH " in any case and have no code; a row given
            // a code is processed normally.
            if (name != null && StringsKt.startsWith(name, "CONTOH ", true) && code == null) {
                row.status = "example";
                row.note = "Baris contoh \u2014 dilewati";
                continue;
            }
            Long price = row.price;
            if (priceText != null && price == null) {
                row.status = "error";
                row.error = "Harga Jual \"" + priceText + "\" bukan angka";
                continue;
            }
            Double cost = row.avgCost;
            if (costText != null && cost == null) {
                row.status = "error";
                row.error = "Harga Modal \"" + costText + "\" bukan angka";
                continue;
            }
            Long stock = row.stock;
            if (stockText != null && stock == null) {
                row.status = "error";
                row.error = "Stok \"" + stockText + "\" bukan angka";
                continue;
            }
            // Missing numbers count as 0 here, so only an explicit negative value fails.
            if (!((price != null ? price.longValue() : 0L) >= 0L
                    && !((cost != null ? cost.doubleValue() : 0.0) < 0.0)
                    && (stock != null ? stock.longValue() : 0L) >= 0L)) {
                row.status = "error";
                row.error = "Angka tidak boleh minus";
                continue;
            }
            // Match an existing product by code, then barcode, then name.
            Map existing = null;
            if (code != null) {
                // The first key that hits wins: a code match is kept even when the barcode belongs
                // to another product, which the barcode check below then reports.
                existing = (Map) byCode.get(code.toLowerCase(Locale.ROOT));
            }
            if (existing == null && barcode != null) {
                existing = (Map) byBarcode.get(barcode);
            }
            if (existing == null && name != null) {
                existing = (Map) byName.get(StringsKt.trim((CharSequence) name).toString().toLowerCase(Locale.ROOT));
            }
            int currentRow = row.rowNumber;
            if (barcode != null) {
                // The barcode is claimed before the ownership check, so a later row with the same
                // barcode reports this row even when this row itself fails.
                Integer firstRow = rowByBarcode.get(barcode);
                if (firstRow != null) {
                    row.status = "error";
                    row.error = "Barcode sama dengan baris " + firstRow;
                    continue;
                }
                rowByBarcode.put(barcode, currentRow);
                Map owner = (Map) byBarcode.get(barcode);
                // A stored barcode may appear only on the product this row matched; on a new row
                // or a different product it is a conflict.
                if (owner != null
                        && (existing == null || DbMapUtils.getLong("id", owner) != DbMapUtils.getLong("id", existing))) {
                    row.status = "error";
                    row.error = "Barcode " + barcode + " sudah dipakai " + DbMapUtils.getString("name", owner);
                    continue;
                }
            }
            if (existing != null) {
                long productId = DbMapUtils.getLong("id", existing);
                // A second row that resolves to the same product, whether by code, barcode or
                // name, is rejected.
                Integer firstRow = rowByProduct.get(productId);
                if (firstRow != null) {
                    row.status = "error";
                    row.error = "Barang sama dengan baris " + firstRow;
                    continue;
                }
                rowByProduct.put(productId, currentRow);
                row.productId = productId;
                row.oldName = DbMapUtils.getString("name", existing);
                row.oldStock = DbMapUtils.getLong("stock", existing);
                // The name comparison is exact, so a case-only rename counts as a change; the
                // byName lookup then finds this same product and allows it.
                if (name != null && !name.equals(DbMapUtils.getString("name", existing))) {
                    Map other = (Map) byName.get(StringsKt.trim((CharSequence) name).toString().toLowerCase(Locale.ROOT));
                    if (other != null && DbMapUtils.getLong("id", other) != productId) {
                        row.status = "error";
                        row.error = "Nama \"" + name + "\" sudah dipakai barang lain";
                        continue;
                    }
                    changes.add("nama: " + DbMapUtils.getString("name", existing) + " \u2192 " + name);
                }
                // The price must be positive only when it changes; repeating a stored price of 0
                // passes.
                if (price != null) {
                    long oldPrice = DbMapUtils.getLong("price", existing);
                    if (price.longValue() != oldPrice) {
                        if (price <= 0L) {
                            row.status = "error";
                            row.error = "Harga Jual harus lebih dari 0";
                            continue;
                        }
                        changes.add("harga " + formatNumber(DbMapUtils.getLong("price", existing)) + " \u2192 "
                                + formatNumber(price.longValue()));
                    }
                }
                // Costs are compared after rounding both sides, so 1000.4 against a stored 1000.2
                // is not a change.
                if (cost != null
                        && Math.round(cost.doubleValue()) != Math.round(DbMapUtils.getDouble("avg_cost", existing))) {
                    changes.add("modal " + formatNumber(Math.round(DbMapUtils.getDouble("avg_cost", existing))) + " \u2192 "
                            + formatNumber(Math.round(cost.doubleValue())));
                }
                String category = row.categoryName;
                if (category != null) {
                    String oldCategory = DbMapUtils.getString("cat", existing);
                    if (oldCategory == null) {
                        oldCategory = "";
                    }
                    // Names are compared ignoring case, with a missing stored category read as "",
                    // so any given name counts as a change from none.
                    if (!category.equalsIgnoreCase(oldCategory)) {
                        String shownCategory = DbMapUtils.getString("cat", existing);
                        if (shownCategory == null) {
                            shownCategory = "-";
                        }
                        changes.add("kategori " + shownCategory + " \u2192 " + category);
                    }
                }
                if (barcode != null && !barcode.equals(DbMapUtils.getString("barcode", existing))) {
                    changes.add("barcode \u2192 ".concat(barcode));
                }
                // The status depends only on the change list; a different stock never makes a row
                // an update and only adds the note below.
                row.status = changes.isEmpty() ? "same" : "update";
                if (stock != null) {
                    long oldStock = DbMapUtils.getLong("stock", existing);
                    if (stock.longValue() != oldStock) {
                        row.note = "Stok tidak diubah (barang lama) \u2014 pakai Pembelian / Koreksi Stok";
                    }
                }
            } else {
                if (name != null) {
                    if (code != null && byCode.containsKey(code.toLowerCase(Locale.ROOT))) {
                        row.status = "error";
                        row.error = "Kode " + code + " sudah dipakai";
                        continue;
                    }
                    // A new product needs a name and a price above 0; a missing or zero price
                    // falls through to the error below.
                    if (price != null && price > 0L) {
                        String key = StringsKt.trim((CharSequence) name).toString().toLowerCase(Locale.ROOT);
                        // Repeated new names are matched trimmed and lower-cased, so "Teh " and
                        // "teh" on two rows clash.
                        Integer firstRow = rowByNewName.get(key);
                        if (firstRow != null) {
                            row.status = "error";
                            row.error = "Barang sama dengan baris " + firstRow;
                            continue;
                        }
                        rowByNewName.put(key, currentRow);
                        row.status = "new";
                        continue;
                    }
                    row.status = "error";
                    row.error = "Harga Jual wajib diisi untuk barang baru";
                    continue;
                }
                row.status = "error";
                // Without a name a row cannot create a product, and the message names either the
                // unmatched code or the missing name.
                row.error = code != null
                        ? "Kode " + code + " tidak ditemukan \u2014 isi Nama Barang untuk barang baru"
                        : "Nama Barang wajib diisi";
            }
        }
        // Reached when every row after the header was blank or lacked a name, code and barcode.
        if (result.isEmpty()) {
            ApiErrors.throwBadRequest("Tidak ada data barang di file");
            throw null;
        }
        return result;
    }
}
