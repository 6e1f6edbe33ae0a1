package app.routes;

import app.actions.DatabaseHelper;
import app.core.AccountingQueries;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

public final class ProductImportTask implements P0.a_2 {
    public final ArrayList<ProductRow> rows;
    public final long timestamp;
    public final ProductImporter context;
    public final Q0.g_2 updatedCount;
    public final CurrentUser store;
    public final Q0.g_2 insertedCount;

    public ProductImportTask(
            ArrayList<ProductRow> rows,
            long timestamp,
            ProductImporter context,
            Q0.g_2 updatedCount,
            CurrentUser store,
            Q0.g_2 insertedCount
    ) {
        this.rows = rows;
        this.timestamp = timestamp;
        this.context = context;
        this.updatedCount = updatedCount;
        this.store = store;
        this.insertedCount = insertedCount;
    }

    @Override
    public final Object a() {
        HashMap categoryCache = new HashMap();

        for (ProductRow r : this.rows) {
            if (Objects.equals(r.action, "update")) {
                Long id = r.productId;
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

                sets.add("updated_at=?");
                args.add(this.timestamp);
                args.add(id);
                DatabaseHelper db = this.context.app.db;
                String assignments = E0.h_2.m(sets, ", ", null, null, null, 62);
                String sql = "UPDATE products SET " + assignments + " WHERE id=?";
                db.executeSql(sql, Arrays.copyOf(args.toArray(new Object[0]), args.size()));
                ++this.updatedCount.a;
            } else {
                String finalCode = r.code;
                if (finalCode == null) {
                    finalCode = this.context.app.codeGenerator.nextCode();
                }

                final DatabaseHelper db = this.context.app.db;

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
                if (stock != 0L) {
                    double cost = r.avgCost != null ? r.avgCost : 0.0;
                    final AppContext app = context.app;
                    final CurrentUser storeSnapshot = store;
                    final String storeName = storeSnapshot.name;
                    AccountingQueries.recordStockMove(app, id, stock, "init", cost, "Import produk", storeName, timestamp, false);
                }

                ++this.insertedCount.a;
            }
        }

        return D0.s.b;
    }
}
