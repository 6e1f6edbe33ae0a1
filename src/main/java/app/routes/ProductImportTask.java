/*
 * Writes a batch of parsed import rows to the products table when invoked as a Kotlin Function0.
 * Rows marked "update" patch the product identified by productId, using only the values the row
 * supplies. Every other row is inserted, and a non-zero starting stock is booked through
 * AccountingQueries.recordStockMove. The two IntRef counters are shared with the code that built
 * the task, so their increments are visible there, and one timestamp stamps every row written.
 */
package app.routes;

import app.actions.DatabaseHelper;
import app.core.AccountingQueries;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

public final class ProductImportTask implements Function0 {
    public final ArrayList<ProductRow> rows;
    public final long timestamp;
    public final ProductImporter context;
    public final Ref.IntRef updatedCount;
    public final CurrentUser store;
    public final Ref.IntRef insertedCount;

    public ProductImportTask(
            ArrayList<ProductRow> rows,
            long timestamp,
            ProductImporter context,
            Ref.IntRef updatedCount,
            CurrentUser store,
            Ref.IntRef insertedCount
    ) {
        this.rows = rows;
        this.timestamp = timestamp;
        this.context = context;
        this.updatedCount = updatedCount;
        this.store = store;
        this.insertedCount = insertedCount;
    }

    @Override
    public final Object invoke() {
        // One map serves every row of this run and is passed to ProductImporter.resolveCategoryId
        // on each lookup.
        HashMap categoryCache = new HashMap();

        for (ProductRow r : this.rows) {
            if (Objects.equals(r.status, "update")) {
                Long id = r.productId;
                // An update row must carry productId; a null id throws here, and the rows after it
                // are not processed.
                Objects.requireNonNull(id);
                ArrayList sets = new ArrayList();
                ArrayList args = new ArrayList();
                if (r.name != null) {
                    sets.add("name=?");
                    args.add(r.name);
                }

                if (r.price != null) {
                    sets.add("price=?");
                    args.add(r.price);
                }

                if (r.avgCost != null) {
                    sets.add("avg_cost=?");
                    args.add(r.avgCost);
                }

                Long catId = ProductImporter.resolveCategoryId(categoryCache, this.context, r.categoryName);
                if (catId != null) {
                    sets.add("category_id=?");
                    args.add(catId);
                }

                if (r.barcode != null) {
                    sets.add("barcode=?");
                    args.add(r.barcode);
                }

                // updated_at is always set, and id goes last to fill WHERE id=?. For example, a
                // row with only name and price gives "UPDATE products SET name=?, price=?,
                // updated_at=? WHERE id=?" with arguments name, price, timestamp and id. Stock is
                // not touched on update.
                sets.add("updated_at=?");
                args.add(this.timestamp);
                args.add(id);
                DatabaseHelper db = this.context.app.database;
                String assignments = CollectionsKt.joinToString(sets, ", ", "", "", -1, "...", null);
                String sql = "UPDATE products SET " + assignments + " WHERE id=?";
                db.executeSql(sql, Arrays.copyOf(args.toArray(new Object[0]), args.size()));
                ++this.updatedCount.element;
            } else {
                String finalCode = r.code;
                if (finalCode == null) {
                    // A row without a code takes the next code from the products helper.
                    finalCode = this.context.app.products.nextProductCode();
                }

                final DatabaseHelper db = this.context.app.database;

                // The eight placeholders take code, barcode, name, category, price (0 when
                // absent), average cost (0.0 when absent) and the timestamp twice. Stock starts at
                // 0, image at NULL, best at 0 and active at 1.
                final long id = db
                        .insert(
                                "INSERT INTO products(code, barcode, name, category_id, price, avg_cost, stock, image, best, active, created_at, updated_at)\n                           VALUES(?,?,?,?,?,?,0,NULL,0,1,?,?)",
                                finalCode,
                                r.barcode,
                                r.name,
                                ProductImporter.resolveCategoryId(categoryCache, this.context, r.categoryName),
                                r.price != null ? r.price : 0L,
                                r.avgCost != null ? r.avgCost : 0.0,
                                this.timestamp,
                                this.timestamp
                        );

                long stock = r.stock != null ? r.stock : 0L;
                // Only a stock of exactly zero skips the "init" move, so negative stock is booked
                // too. The move uses the row's average cost (0.0 when absent) and the store's
                // name.
                if (stock != 0L) {
                    double cost = r.avgCost != null ? r.avgCost : 0.0;
                    final AppDatabase app = context.app;
                    final CurrentUser storeSnapshot = store;
                    final String storeName = storeSnapshot.name;
                    AccountingQueries.recordStockMove(app, id, stock, "init", cost, "Import produk", storeName, timestamp, false);
                }

                ++this.insertedCount.element;
            }
        }

        return Unit.INSTANCE;
    }
}
