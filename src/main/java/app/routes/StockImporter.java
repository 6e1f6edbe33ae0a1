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

    public StockImporter(AppDatabase storeDatabase) {
        Intrinsics.checkNotNullParameter(storeDatabase, "app");
        this.app = storeDatabase;
    }

    /** Reads the spreadsheet rows, validates them and matches them against active products. */
    public final ArrayList parseRows(byte[] bArr) {
        ArrayList readRows = SpreadsheetReader.readRows(bArr);
        Iterator<List<String>> it = readRows.iterator();
        // the header row is the first one that has a product-name column
        int indexOf = 0;
        findHeader:
        while (true) {
            if (!it.hasNext()) {
                indexOf = -1;
                break;
            }
            List<String> next = it.next();
            if (!next.isEmpty()) {
                for (String str : next) {
                    String normalizeAlphanumeric = AlphanumericNormalizer.normalizeAlphanumeric(str);
                    if (normalizeAlphanumeric.equals("nama") || normalizeAlphanumeric.equals("namabarang") || normalizeAlphanumeric.equals("namaproduk")) {
                        break findHeader;
                    }
                }
            }
            indexOf++;
        }
        if (indexOf < 0) {
            ApiErrors.throwBadRequest("Kolom \"Nama Barang\" tidak ditemukan. Pakai file contoh dari tombol Download.");
            throw null;
        }
        Iterable iterable = (Iterable) readRows.get(indexOf);
        ArrayList arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable, 10));
        Iterator it2 = iterable.iterator();
        while (it2.hasNext()) {
            arrayList2.add(AlphanumericNormalizer.normalizeAlphanumeric((String) it2.next()));
        }
        List list2 = arrayList2;
        HashMap hashMap = new HashMap();
        for (Pair pair : (List<Pair>) COLUMN_ALIASES) {
            String field = (String) pair.getFirst();
            List aliases = (List) pair.getSecond();
            Iterator it3 = list2.iterator();
            int i = 0;
            findColumn:
            while (true) {
                if (!it3.hasNext()) {
                    i = -1;
                    break;
                }
                String str2 = (String) it3.next();
                if (aliases == null || !aliases.isEmpty()) {
                    Iterator it4 = aliases.iterator();
                    while (it4.hasNext()) {
                        if (Intrinsics.areEqual(it4.next(), str2)) {
                            break findColumn;
                        }
                    }
                }
                i++;
            }
            if (i >= 0) {
                hashMap.put(field, Integer.valueOf(i));
            }
        }
        // Stock is the only required column. Every other field reads as null when its column is
        // missing.
        if (!hashMap.containsKey("stock")) {
            ApiErrors.throwBadRequest("Kolom \"Stok Awal\" tidak ditemukan. Pakai file contoh dari tombol Download.");
            throw null;
        }
        ArrayList arrayList3 = new ArrayList();
        int size = readRows.size();
        for (int rowIndex = indexOf + 1; rowIndex < size; rowIndex++) {
            List list3 = (List) readRows.get(rowIndex);
            if (!list3.isEmpty()) {
                boolean hasValue = false;
                Iterator it6 = list3.iterator();
                while (it6.hasNext()) {
                    String str3 = (String) it6.next();
                    if (!StringsKt.isBlank(str3)) {
                        hasValue = true;
                        break;
                    }
                }
                if (hasValue) {
                    String cellValue = cellValue(hashMap, list3, "name");
                    String cellValue2 = cellValue(hashMap, list3, "code");
                    String cellValue3 = cellValue(hashMap, list3, "stock");
                    // A row with no name, code, stock or barcode is ignored entirely, even if it
                    // has a price or category.
                    if (!(cellValue == null && cellValue2 == null && cellValue3 == null && cellValue(hashMap, list3, "barcode") == null)) {
                        Double parseNumber = SpreadsheetReader.parseNumber(cellValue3);
                        // Row number counted from 1. It is used in the "baris" messages shown for
                        // duplicate rows.
                        int indexOf2 = rowIndex + 1;
                        String cellValue4 = cellValue(hashMap, list3, "barcode");
                        if (cellValue4 != null) {
                            Double parseNumber2 = SpreadsheetReader.parseNumber(cellValue4);
                            if (parseNumber2 != null) {
                                // only barcodes in scientific notation are rewritten as whole numbers
                                if (!StringsKt.contains(cellValue4, 'E', true)) {
                                    parseNumber2 = null;
                                }
                                if (parseNumber2 != null) {
                                    String digits = Long.valueOf((long) parseNumber2.doubleValue()).toString();
                                    if (digits != null) {
                                        cellValue4 = digits;
                                    }
                                }
                            }
                        }
                        String cellValue5 = cellValue(hashMap, list3, "category");
                        Number parseNumber3 = SpreadsheetReader.parseNumber(cellValue(hashMap, list3, "price"));
                        // The price is rounded to the nearest whole number, so 1500.6 becomes
                        // 1501. Cost stays fractional.
                        Long valueOf = parseNumber3 != null ? Long.valueOf(Math.round(parseNumber3.doubleValue())) : null;
                        Double parseNumber4 = SpreadsheetReader.parseNumber(cellValue(hashMap, list3, "cost"));
                        StockRow stockRow = new StockRow(indexOf2, cellValue2, cellValue, cellValue4, cellValue5, valueOf, parseNumber4, parseNumber != null ? Long.valueOf(Math.round(parseNumber.doubleValue())) : null);
                        // The first failing check decides the row. A row with empty stock is
                        // marked skip and gets none of the later checks, so a bad price on that
                        // row is not reported. The message goes in imagePath.
                        if (cellValue3 == null) {
                            stockRow.action = "skip";
                            stockRow.imagePath = "Stok Awal kosong — tidak diubah";
                        } else if (parseNumber == null) {
                            stockRow.action = "error";
                            stockRow.imagePath = "Stok Awal \"" + cellValue3 + "\" bukan angka";
                        } else if (parseNumber.doubleValue() < 0.0d) {
                            stockRow.action = "error";
                            stockRow.imagePath = "Stok Awal tidak boleh minus";
                        } else if (parseNumber.doubleValue() % 1.0d != 0.0d) {
                            stockRow.action = "error";
                            stockRow.imagePath = "Stok Awal harus bilangan bulat";
                        } else if (cellValue(hashMap, list3, "price") != null && valueOf == null) {
                            stockRow.action = "error";
                            stockRow.imagePath = "Harga Jual bukan angka";
                        } else if (cellValue(hashMap, list3, "cost") != null && parseNumber4 == null) {
                            stockRow.action = "error";
                            stockRow.imagePath = "Harga Modal bukan angka";
                        } else if ((valueOf != null ? valueOf.longValue() : 0L) < 0 || (parseNumber4 != null ? parseNumber4.doubleValue() : 0.0d) < 0.0d) {
                            stockRow.action = "error";
                            stockRow.imagePath = "Harga tidak boleh minus";
                        }
                        arrayList3.add(stockRow);
                        // The row that goes past 5000 aborts the whole file, and no rows are
                        // returned.
                        if (arrayList3.size() > 5000) {
                            ApiErrors.throwBadRequest("Maksimal 5000 barang per file");
                            throw null;
                        }
                    }
                }
            }
        }
        if (arrayList3.isEmpty()) {
            ApiErrors.throwBadRequest("Tidak ada data barang di file");
            throw null;
        }
        // Only active products are matched. A row naming an inactive product is treated as new.
        ArrayList query = this.app.database.query("SELECT id, code, barcode, name, stock, price, avg_cost FROM products WHERE active=1");
        int mapCapacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(query, 10));
        if (mapCapacity < 16) {
            mapCapacity = 16;
        }
        LinkedHashMap linkedHashMap = new LinkedHashMap(mapCapacity);
        Iterator it7 = query.iterator();
        while (it7.hasNext()) {
            Object next2 = it7.next();
            String string = DbMapUtils.getString("code", (Map) next2);
            if (string == null) {
                string = "";
            }
            String lowerCase = string.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
            // Products without a code all share the key "". A row's code is never blank, because
            // cellValue returns null for blank cells, so that key is never looked up.
            linkedHashMap.put(lowerCase, next2);
        }
        ArrayList arrayList4 = new ArrayList();
        Iterator it8 = query.iterator();
        while (it8.hasNext()) {
            Object next3 = it8.next();
            String barcode = DbMapUtils.getString("barcode", (Map) next3);
            if (barcode != null) {
                if (!StringsKt.isBlank(barcode)) {
                    arrayList4.add(next3);
                }
            }
        }
        int mapCapacity2 = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(arrayList4, 10));
        if (mapCapacity2 < 16) {
            mapCapacity2 = 16;
        }
        LinkedHashMap linkedHashMap2 = new LinkedHashMap(mapCapacity2);
        Iterator it9 = arrayList4.iterator();
        while (it9.hasNext()) {
            Object next4 = it9.next();
            String string2 = DbMapUtils.getString("barcode", (Map) next4);
            Intrinsics.checkNotNull(string2);
            // Barcodes match exactly: case-sensitive and untrimmed, unlike code and name.
            linkedHashMap2.put(string2, next4);
        }
        int mapCapacity3 = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(query, 10));
        if (mapCapacity3 < 16) {
            mapCapacity3 = 16;
        }
        LinkedHashMap linkedHashMap3 = new LinkedHashMap(mapCapacity3);
        Iterator it10 = query.iterator();
        while (it10.hasNext()) {
            Object next5 = it10.next();
            String string3 = DbMapUtils.getString("name", (Map) next5);
            if (string3 == null) {
                string3 = "";
            }
            String lowerCase2 = StringsKt.trim(string3).toString().toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lowerCase2, "toLowerCase(...)");
            // When several active products share a trimmed, lower-cased name, the one that comes
            // last in the query replaces the earlier ones.
            linkedHashMap3.put(lowerCase2, next5);
        }
        HashMap hashMap2 = new HashMap();
        HashMap hashMap3 = new HashMap();
        Iterator it11 = arrayList3.iterator();
        Intrinsics.checkNotNullExpressionValue(it11, "iterator(...)");
        while (it11.hasNext()) {
            Object next6 = it11.next();
            Intrinsics.checkNotNullExpressionValue(next6, "next(...)");
            StockRow stockRow2 = (StockRow) next6;
            String str4 = stockRow2.code;
            String str5 = stockRow2.name;
            // match an existing product by code, then barcode, then name
            Map map = null;
            if (str4 != null) {
                String lowerCase3 = str4.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowerCase3, "toLowerCase(...)");
                map = (Map) linkedHashMap.get(lowerCase3);
            }
            if (map == null && stockRow2.barcode != null) {
                map = (Map) linkedHashMap2.get(stockRow2.barcode);
            }
            if (map == null && str5 != null) {
                String lowerCase4 = StringsKt.trim(str5).toString().toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowerCase4, "toLowerCase(...)");
                map = (Map) linkedHashMap3.get(lowerCase4);
            }
            // Error rows still get the matched product's stock and name, so the row can be shown
            // against the existing product.
            if (stockRow2.action.equals("error")) {
                if (map != null) {
                    stockRow2.savedId = DbMapUtils.getLong("stock", map);
                    stockRow2.note = DbMapUtils.getString("name", map);
                }
            } else {
                int i2 = stockRow2.rowNumber;
                if (map != null) {
                    long j = DbMapUtils.getLong("id", map);
                    // Product id mapped to the first row that matched it. A later row for the same
                    // product becomes an error, including one matched through a different key.
                    Integer num = (Integer) hashMap2.get(Long.valueOf(j));
                    if (num != null) {
                        stockRow2.action = "error";
                        stockRow2.imagePath = "Barang sama dengan baris " + num;
                    } else {
                        hashMap2.put(Long.valueOf(j), Integer.valueOf(i2));
                        stockRow2.id = j;
                        stockRow2.savedId = DbMapUtils.getLong("stock", map);
                        stockRow2.note = DbMapUtils.getString("name", map);
                        stockRow2.previousStock = DbMapUtils.getLong("price", map);
                        stockRow2.previousAvgCost = DbMapUtils.getDouble("avg_cost", map);
                        // A skipped row keeps skip even when it matches a product. It still claims
                        // that product for the duplicate check.
                        if (!stockRow2.action.equals("skip")) {
                            stockRow2.action = "update";
                        }
                    }
                } else if (!stockRow2.action.equals("skip")) {
                    if (str5 == null) {
                        stockRow2.action = "error";
                        stockRow2.imagePath = "Nama Barang wajib diisi untuk barang baru";
                    } else if (str4 == null || !linkedHashMap.containsKey(str4.toLowerCase(Locale.ROOT))) {
                        String lowerCase5 = StringsKt.trim(str5).toString().toLowerCase(Locale.ROOT);
                        Intrinsics.checkNotNullExpressionValue(lowerCase5, "toLowerCase(...)");
                        // New products are deduplicated within the file by trimmed, lower-cased
                        // name. The first row wins.
                        Integer num2 = (Integer) hashMap3.get(lowerCase5);
                        if (num2 != null) {
                            stockRow2.action = "error";
                            stockRow2.imagePath = "Barang sama dengan baris " + num2;
                        } else {
                            hashMap3.put(lowerCase5, Integer.valueOf(i2));
                            stockRow2.action = "new";
                        }
                    } else {
                        stockRow2.action = "error";
                        stockRow2.imagePath = "Kode " + str4 + " sudah dipakai";
                    }
                } else if (str5 == null && str4 != null) {
                    stockRow2.action = "error";
                    stockRow2.imagePath = "Kode " + str4 + " tidak ditemukan";
                }
            }
        }
        return arrayList3;
    }

    /**
     * Returns null for a null or blank name. Otherwise it returns the category id, creating the
     * category if needed and caching it under the lower-cased trimmed name.
     */
    public static final Long findOrCreateCategory(HashMap hashMap, StockImporter stockImporter, String str) {
        if (str == null) {
            return null;
        }
        String name = StringsKt.trim(str).toString();
        if (name.length() <= 0) {
            name = null;
        }
        if (name == null) {
            return null;
        }
        String lowerCase = name.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        Long l = (Long) hashMap.get(lowerCase);
        if (l != null) {
            return l;
        }
        // The database match ignores case, so "snack" reuses an existing "Snack" row instead of
        // adding a second category.
        Map<String, Object> queryRow = DbMapUtils.queryRow(stockImporter.app.database, "SELECT id FROM categories WHERE name=? COLLATE NOCASE", name);
        // The new category is placed after all others. With an empty table it gets sort 1.
        long j = queryRow != null ? DbMapUtils.getLong("id", queryRow) : stockImporter.app.database.insert("INSERT INTO categories(name, sort) VALUES(?,?)", name, Long.valueOf(DbMapUtils.queryLong(stockImporter.app.database, "SELECT COALESCE(MAX(sort),0)+1 FROM categories")));
        Long valueOf = Long.valueOf(j);
        String lowerCase2 = name.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase2, "toLowerCase(...)");
        hashMap.put(lowerCase2, valueOf);
        return Long.valueOf(j);
    }

    /**
     * Returns the trimmed cell for the field. Returns null when the column was not found, the row
     * is too short, or the cell is blank.
     */
    public static final String cellValue(HashMap hashMap, List list, String str) {
        String trim;
        Integer num = (Integer) hashMap.get(str);
        if (num == null) {
            return null;
        }
        String str2 = (String) CollectionsKt.getOrNull(list, num.intValue());
        if (str2 != null && (trim = StringsKt.trim(str2).toString()) != null) {
            if (trim.length() > 0) {
                return trim;
            }
        }
        return null;
    }

    public final LinkedHashMap getStockStatus() {
        boolean z;
        AppDatabase storeDatabase = this.app;
        long longSetting = storeDatabase.getLongSetting("stock_initial_at", 0L);
        if (longSetting <= 0) {
            z = false;
        } else {
            z = true;
        }
        Boolean valueOf = Boolean.valueOf(z);
        Pair pair = new Pair("done", valueOf);
        Long valueOf2 = longSetting > 0 ? Long.valueOf(longSetting) : null;
        Pair pair2 = new Pair("done_at", valueOf2);
        String setting = storeDatabase.getSetting("stock_initial_by");
        Pair pair3 = new Pair("by", setting);
        String setting2 = storeDatabase.getSetting("stock_initial_file");
        Pair pair4 = new Pair("file", setting2);
        Long valueOf3 = Long.valueOf(storeDatabase.getLongSetting("stock_initial_count", 0));
        Pair pair5 = new Pair("count", valueOf3);
        Long valueOf4 = Long.valueOf(storeDatabase.getLongSetting("stock_initial_pcs", 0));
        Pair pair6 = new Pair("pcs", valueOf4);
        Long valueOf5 = Long.valueOf(DbMapUtils.queryLong(storeDatabase.database, "SELECT COUNT(*) FROM products WHERE active=1"));
        Pair pair7 = new Pair("products", valueOf5);
        String undo;
        // Undo is offered only when the import has been recorded as done and an undo value is
        // stored.
        Boolean valueOf6 = Boolean.valueOf(longSetting > 0 && (undo = storeDatabase.getSetting("stock_initial_undo")) != null && undo.length() != 0);
        return MapsKt.linkedMapOf(pair, pair2, pair3, pair4, pair5, pair6, pair7, new Pair("can_undo", valueOf6));
    }
}
