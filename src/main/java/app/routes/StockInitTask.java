package app.routes;

import app.actions.DatabaseHelper;
import app.collections.ListUtils;
import app.collections.Lists;
import app.collections.MapUtil;
import app.core.JsonValues;
import app.core.StoreMapUtils;
import app.core.SystemRowAccess;
import app.json.JsonArray;
import app.model.Outcome;
import app.task.Task;
import app.util.Counter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Applies an uploaded initial stock list once: updates or inserts products, records stock moves,
 * and stores an undo list plus a summary in settings.
 */
public final class StockInitTask implements Task {
    public final StockImporter importer;
    public final ArrayList rows;
    public final ArrayList results;
    public final long timestamp;
    public final CurrentUser info;
    public final Counter updatedCount;
    public final Counter insertedCount;
    public final String fileName;

    public StockInitTask(StockImporter importer, ArrayList rows, ArrayList results, long timestamp, CurrentUser info, Counter updatedCount, Counter insertedCount, String fileName) {
        this.importer = importer;
        this.rows = rows;
        this.results = results;
        this.timestamp = timestamp;
        this.info = info;
        this.updatedCount = updatedCount;
        this.insertedCount = insertedCount;
        this.fileName = fileName;
    }

    @Override
    public final Object run() {
        StockImporter importer = this.importer;
        // A positive stock_initial_at marks the import as done; a second run fails with 409.
        if (importer.app.getLongSetting("stock_initial_at", 0L) > 0L) {
            throw new ApiException("Update Stok Awal sudah pernah dilakukan", "ALREADY_DONE", 409);
        }
        // Shared by every category lookup in this run.
        HashMap categoryCache = new HashMap<>();
        Iterator iterator = rows.iterator();
        while (true) {
            boolean hasNext = iterator.hasNext();
            ArrayList results = this.results;
            CurrentUser user = this.info;
            Counter updatedCount = this.updatedCount;
            Counter insertedCount = this.insertedCount;
            long timestamp = this.timestamp;
            String userName = user.name;
            AppDatabase app = importer.app;
            // After the last row, six settings are written with INSERT OR REPLACE: time, user,
            // file name, applied row count, total active stock and the undo list.
            if (!hasNext) {
                D0.e_2[] pairs = new D0.e_2[6];
                String countValue = String.valueOf(SystemRowAccess.queryLong(app.database, "SELECT COALESCE(SUM(stock),0) FROM products WHERE active=1"));
                pairs[0] = new D0.e_2("stock_initial_at", String.valueOf(timestamp));
                pairs[1] = new D0.e_2("stock_initial_by", userName);
                pairs[2] = new D0.e_2("stock_initial_file", this.fileName);
                // Counts only applied rows; skipped rows are left out.
                pairs[3] = new D0.e_2("stock_initial_count", String.valueOf(insertedCount.count + updatedCount.count));
                pairs[4] = new D0.e_2("stock_initial_pcs", countValue);
                pairs[5] = new D0.e_2("stock_initial_undo", new JsonArray(results).toString());
                Iterator undoIterator = Lists.listOf(pairs).iterator();
                while (undoIterator.hasNext()) {
                    D0.e_2 pair = (D0.e_2) undoIterator.next();
                    app.database.executeSql("INSERT OR REPLACE INTO settings(key, value) VALUES(?,?)", new Object[]{pair.a, pair.b});
                }
                return Outcome.SUCCESS;
            }
            StockRow stockRow = (StockRow) iterator.next();
            Long stock = stockRow.stock;
            // Rows without a stock value are skipped entirely and not counted.
            if (stock != null) {
                long stockValue = stock;
                boolean isUpdate = stockRow.action.equals("update");
                String categoryName = stockRow.categoryName;
                Long price = stockRow.price;
                String barcode = stockRow.name;
                Double avgCost = stockRow.avgCost;
                if (isUpdate) {
                    Long id = stockRow.id;
                    long productId = id;
                    Map oldProduct = SystemRowAccess.queryRow(app.database, "SELECT stock, avg_cost, barcode, price, category_id FROM products WHERE id=?", new Object[]{id});
                    // If the id matches no product, the row is skipped and not counted.
                    if (oldProduct != null) {
                        Long oldPrice = SystemRowAccess.getLong("price", oldProduct);
                        Double oldAvgCost = SystemRowAccess.getDouble("avg_cost", oldProduct);
                        Object oldCategoryId = oldProduct.get("category_id");
                        String oldBarcode = SystemRowAccess.getString("barcode", oldProduct);
                        D0.e_2[] pairs2 = new D0.e_2[6];
                        // Previous price, avg_cost, category and barcode are saved for undo before
                        // anything changes; the old stock is not part of this entry.
                        pairs2[0] = new D0.e_2("id", id);
                        pairs2[1] = new D0.e_2("new", Boolean.FALSE);
                        pairs2[2] = new D0.e_2("price", oldPrice);
                        pairs2[3] = new D0.e_2("avg_cost", oldAvgCost);
                        pairs2[4] = new D0.e_2("category_id", oldCategoryId);
                        pairs2[5] = new D0.e_2("barcode", oldBarcode);
                        results.add(JsonValues.toJson(MapUtil.mapOf(pairs2)));
                        ArrayList updates = new ArrayList();
                        ArrayList updateArgs = new ArrayList();
                        // Only non-null fields are updated; null keeps the current value.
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
                        // The barcode changes only when it differs and no other active product
                        // uses it; otherwise the old one stays without error.
                        if (barcode != null && !barcode.equals(SystemRowAccess.getString("barcode", oldProduct)) && SystemRowAccess.queryRow(db, "SELECT id FROM products WHERE barcode=? AND active=1 AND id<>?", new Object[]{barcode, id}) == null) {
                            updates.add("barcode=?");
                            updateArgs.add(barcode);
                        }
                        // updated_at is added only when some field changed, and id goes last to
                        // match the WHERE placeholder.
                        if (!updates.isEmpty()) {
                            updates.add("updated_at=?");
                            updateArgs.add(timestamp);
                            updateArgs.add(id);
                            String joined = ListUtils.joinToString(updates, ", ", null, null, null, 62);
                            db.executeSql("UPDATE products SET " + joined + " WHERE id=?", updateArgs.toArray(new Object[0]));
                        }
                        long oldStock = SystemRowAccess.getLong("stock", oldProduct);
                        // Stock is not written directly; a move for the difference is recorded,
                        // e.g. 10 stored and 25 in the row gives +15.
                        long stockDiff = stockValue - oldStock;
                        if (stockDiff != 0) {
                            String noteNumber = "Upload stok awal";
                            // Without a cost in the row, the product's existing avg_cost is used.
                            double cost = avgCost != null ? avgCost : SystemRowAccess.getDouble("avg_cost", oldProduct);
                            StoreMapUtils.recordStockMove(importer.app, productId, stockDiff, "stock_init", cost, noteNumber, userName, timestamp, false);
                        }
                        updatedCount.count++;
                    }
                } else {
                    String newCode = stockRow.code;
                    if (newCode == null) {
                        // Rows without a code get one from nextCode.
                        newCode = app.seedStore.nextCode();
                    }
                    // A barcode already used by an active product is dropped and the product is
                    // stored without one.
                    String barcodeField = barcode != null && SystemRowAccess.queryRow(app.database, "SELECT id FROM products WHERE barcode=? AND active=1", new Object[]{barcode}) == null ? barcode : null;
                    DatabaseHelper db = app.database;
                    Long categoryId = StockImporter.findOrCreateCategory(categoryCache, importer, categoryName);
                    Object[] params = new Object[]{newCode, barcodeField, stockRow.barcode, categoryId, price != null ? price : 0L, avgCost != null ? avgCost : 0.0, timestamp, timestamp};
                    // Inserted with stock 0; the row quantity is then added as a stock move so it
                    // appears in the movement history.
                    long productId = db.insert("INSERT INTO products(code, barcode, name, category_id, price, avg_cost, stock, image, best, active, created_at, updated_at)\n                           VALUES(?,?,?,?,?,?,0,NULL,0,1,?,?)", params);
                    if (stockValue != 0) {
                        StoreMapUtils.recordStockMove(importer.app, productId, stockValue, "stock_init", avgCost != null ? avgCost : 0.0, "Upload stok awal", userName, timestamp, false);
                    }
                    // New products enter the undo list by id only, flagged as new.
                    results.add(JsonValues.toJson(MapUtil.mapOf(new D0.e_2("id", productId), new D0.e_2("new", Boolean.TRUE))));
                    insertedCount.count++;
                }
            }
        }
    }
}
