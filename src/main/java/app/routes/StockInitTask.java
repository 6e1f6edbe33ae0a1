/*
 * Applies a one-time initial stock upload: it refuses to run when the stock_initial_at setting is
 * already positive, then takes each parsed row that has a stock value and either updates an
 * existing product or inserts a new one, recording stock changes as stock_init movements. Undo
 * data for each touched product is collected in results, and the shared IntRefs passed in by the
 * caller count updates and inserts. After the last row it writes six settings, namely time, user,
 * file, row count, total active stock and the undo list as JSON, which marks the upload as done
 * for later calls.
 */
package app.routes;

import app.actions.DatabaseHelper;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import app.core.AccountingQueries;
import app.core.DbMapUtils;
import app.core.JsonAccess;
import kotlinx.serialization.json.JsonArray;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class StockInitTask implements Function0 {
    public final StockImporter importer;
    public final ArrayList rows;
    /**
     * Receives one undo entry per processed product; stored at the end as stock_initial_undo.
     */
    public final ArrayList results;
    public final long timestamp;
    public final CurrentUser user;
    /**
     * Counters are owned by the caller, which can read the totals after invoke returns.
     */
    public final Ref.IntRef updatedCount;
    public final Ref.IntRef insertedCount;
    public final String fileName;

    public StockInitTask(StockImporter importer, ArrayList rows, ArrayList results, long timestamp, CurrentUser user, Ref.IntRef updatedCount, Ref.IntRef insertedCount, String fileName) {
        this.importer = importer;
        this.rows = rows;
        this.results = results;
        this.timestamp = timestamp;
        this.user = user;
        this.updatedCount = updatedCount;
        this.insertedCount = insertedCount;
        this.fileName = fileName;
    }

    @Override
    public final Object invoke() {
        StockImporter importer = this.importer;
        // A positive stock_initial_at means a previous run finished, so a second upload is refused
        // with 409; the setting is written only after all rows, so a run that throws midway does
        // not set it.
        if (importer.app.getLongSetting("stock_initial_at", 0L) > 0L) {
            throw new ApiException("Update Stok Awal sudah pernah dilakukan", "ALREADY_DONE", 409);
        }
        // Category ids are cached by name across rows, so a category created for one row is reused
        // by later rows instead of being looked up or created again.
        HashMap categoryCache = new HashMap<>();
        Iterator iterator = rows.iterator();
        // The loop ends only through the settings branch once the iterator is exhausted.
        while (true) {
            boolean hasNext = iterator.hasNext();
            ArrayList results = this.results;
            CurrentUser user = this.user;
            Ref.IntRef updatedCount = this.updatedCount;
            Ref.IntRef insertedCount = this.insertedCount;
            long timestamp = this.timestamp;
            String userName = user.name;
            AppDatabase app = importer.app;
            if (!hasNext) {
                Pair[] settings = new Pair[6];
                // The stored piece total sums stock over all active products, not only uploaded
                // rows; COALESCE gives 0 when there are none.
                String countValue = String.valueOf(DbMapUtils.queryLong(app.database, "SELECT COALESCE(SUM(stock),0) FROM products WHERE active=1"));
                settings[0] = new Pair("stock_initial_at", String.valueOf(timestamp));
                settings[1] = new Pair("stock_initial_by", userName);
                settings[2] = new Pair("stock_initial_file", this.fileName);
                // The count is inserted plus updated, e.g. 3 new and 5 updated rows store "8";
                // rows skipped for a null stock or a missing product are not included.
                settings[3] = new Pair("stock_initial_count", String.valueOf(insertedCount.element + updatedCount.element));
                settings[4] = new Pair("stock_initial_pcs", countValue);
                settings[5] = new Pair("stock_initial_undo", new JsonArray(results).toString());
                Iterator settingIterator = CollectionsKt.listOf(settings).iterator();
                while (settingIterator.hasNext()) {
                    Pair setting = (Pair) settingIterator.next();
                    // INSERT OR REPLACE overwrites any earlier value stored under the same key.
                    app.database.executeSql("INSERT OR REPLACE INTO settings(key, value) VALUES(?,?)", new Object[]{setting.getFirst(), setting.getSecond()});
                }
                return Unit.INSTANCE;
            }
            StockRow stockRow = (StockRow) iterator.next();
            Long stock = stockRow.stock;
            // Rows without a stock value are skipped entirely: no product change, no undo entry,
            // no count.
            if (stock != null) {
                long stockValue = stock;
                // Any action other than exactly "update" takes the insert branch.
                boolean isUpdate = stockRow.action.equals("update");
                String categoryName = stockRow.categoryName;
                Long price = stockRow.price;
                String barcode = stockRow.barcode;
                Double avgCost = stockRow.avgCost;
                if (isUpdate) {
                    Long id = stockRow.id;
                    // Update rows must carry an id; a null id throws NullPointerException when
                    // unboxed here.
                    long productId = id;
                    Map oldProduct = DbMapUtils.queryRow(app.database, "SELECT stock, avg_cost, barcode, price, category_id FROM products WHERE id=?", new Object[]{id});
                    // When the product row no longer exists, the row is skipped without error and
                    // not counted.
                    if (oldProduct != null) {
                        Long oldPrice = DbMapUtils.getLong("price", oldProduct);
                        Double oldAvgCost = DbMapUtils.getDouble("avg_cost", oldProduct);
                        Object oldCategoryId = oldProduct.get("category_id");
                        String oldBarcode = DbMapUtils.getString("barcode", oldProduct);
                        // The undo entry keeps the old price, avg_cost, category_id and barcode
                        // before anything changes; stock is not among them.
                        Pair[] undoEntry = new Pair[6];
                        undoEntry[0] = new Pair("id", id);
                        undoEntry[1] = new Pair("new", Boolean.FALSE);
                        undoEntry[2] = new Pair("price", oldPrice);
                        undoEntry[3] = new Pair("avg_cost", oldAvgCost);
                        undoEntry[4] = new Pair("category_id", oldCategoryId);
                        undoEntry[5] = new Pair("barcode", oldBarcode);
                        results.add(JsonAccess.toJsonElement(MapsKt.mapOf(undoEntry)));
                        ArrayList updates = new ArrayList();
                        ArrayList updateArgs = new ArrayList();
                        // Only values present in the row are changed; a null price or cost keeps
                        // the stored value.
                        if (price != null) {
                            updates.add("price=?");
                            updateArgs.add(price);
                        }
                        if (avgCost != null) {
                            updates.add("avg_cost=?");
                            updateArgs.add(avgCost);
                        }
                        Number categoryId = StockImporter.findOrCreateCategory(categoryCache, importer, categoryName);
                        if (categoryId != null) {
                            updates.add("category_id=?");
                            updateArgs.add(categoryId.longValue());
                        }
                        DatabaseHelper db = app.database;
                        // A new barcode is applied only when it differs from the current one and
                        // no other active product uses it; a conflicting barcode is dropped
                        // without error.
                        if (barcode != null && !barcode.equals(DbMapUtils.getString("barcode", oldProduct)) && DbMapUtils.queryRow(db, "SELECT id FROM products WHERE barcode=? AND active=1 AND id<>?", new Object[]{barcode, id}) == null) {
                            updates.add("barcode=?");
                            updateArgs.add(barcode);
                        }
                        // updated_at is set only when some field changed, and the id goes last to
                        // fill WHERE id=?; e.g. price and barcode give "SET price=?, barcode=?,
                        // updated_at=?" with args price, barcode, timestamp, id.
                        if (!updates.isEmpty()) {
                            updates.add("updated_at=?");
                            updateArgs.add(timestamp);
                            updateArgs.add(id);
                            String joined = CollectionsKt.joinToString(updates, ", ", "", "", -1, "...", null);
                            db.executeSql("UPDATE products SET " + joined + " WHERE id=?", updateArgs.toArray(new Object[0]));
                        }
                        long oldStock = DbMapUtils.getLong("stock", oldProduct);
                        // The uploaded stock is an absolute target, so only the difference is
                        // passed on, e.g. old 10 and new 7 record -3; no movement when they match.
                        long stockDiff = stockValue - oldStock;
                        if (stockDiff != 0) {
                            String ref = "Upload stok awal";
                            // Movement cost is the uploaded average cost when given, otherwise the
                            // product's previous avg_cost.
                            double cost = avgCost != null ? avgCost : DbMapUtils.getDouble("avg_cost", oldProduct);
                            AccountingQueries.recordStockMove(importer.app, productId, stockDiff, "stock_init", cost, ref, userName, timestamp, false);
                        }
                        updatedCount.element++;
                    }
                } else {
                    String newCode = stockRow.code;
                    // A row without a code gets the next generated product code.
                    if (newCode == null) {
                        newCode = app.products.nextProductCode();
                    }
                    // A barcode already used by an active product is dropped, so the new product
                    // is stored with a NULL barcode instead of failing.
                    String barcodeField = barcode != null && DbMapUtils.queryRow(app.database, "SELECT id FROM products WHERE barcode=? AND active=1", new Object[]{barcode}) == null ? barcode : null;
                    DatabaseHelper db = app.database;
                    Long categoryId = StockImporter.findOrCreateCategory(categoryCache, importer, categoryName);
                    Object[] params = new Object[]{newCode, barcodeField, stockRow.name, categoryId, price != null ? price : 0L, avgCost != null ? avgCost : 0.0, timestamp, timestamp};
                    // The product is inserted with stock 0, and the uploaded quantity is passed to
                    // recordStockMove as a stock_init movement; a quantity of 0 writes no
                    // movement.
                    long productId = db.insert("INSERT INTO products(code, barcode, name, category_id, price, avg_cost, stock, image, best, active, created_at, updated_at)\n                           VALUES(?,?,?,?,?,?,0,NULL,0,1,?,?)", params);
                    if (stockValue != 0) {
                        AccountingQueries.recordStockMove(importer.app, productId, stockValue, "stock_init", avgCost != null ? avgCost : 0.0, "Upload stok awal", userName, timestamp, false);
                    }
                    // Undo entries for new products hold only the id and new=true.
                    results.add(JsonAccess.toJsonElement(MapsKt.mapOf(new Pair("id", productId), new Pair("new", Boolean.TRUE))));
                    insertedCount.element++;
                }
            }
        }
    }
}
