/*
 * Brings the database schema up from a stored version by running each numbered stage above it, in
 * order. Stage 1 creates the tables and seeds permissions and expense categories. Stages 2, 3 and
 * 4 add columns to purchases and purchase_items, products, and sales. Every stage first reads what
 * already exists and skips rows or columns that are present. The stages are separate if blocks
 * rather than else-if, so a database at version 0 runs all four. migrate returns Unit.INSTANCE so
 * it can serve as a Kotlin unit-returning result.
 */
package app.routes;

import app.actions.DatabaseHelper;
import app.actions.ValueProducer;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import app.core.DbMapUtils;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Triple;
import kotlin.Unit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DatabaseMigration {
    /**
     * A stage runs when this value is below its number; for example, fromVersion 2 runs only the
     * stage 3 and stage 4 blocks.
     */
    public final int fromVersion;
    public final DatabaseHelper db;

    public DatabaseMigration(int fromVersion, DatabaseHelper db) {
        super();
        this.fromVersion = fromVersion;
        this.db = db;
    }

    public final Object migrate() {
        DatabaseHelper db = this.db;
        int fromVersion = this.fromVersion;
        if (fromVersion < 1) {
            Iterator tableIterator = DbSchema.createTableStatements.iterator();
            while (tableIterator.hasNext()) {
                String createSql = (String) tableIterator.next();
                // Each create statement runs as given, with no existence check here.
                db.executeSql(createSql);
            }
            Iterator permissionIterator = DbSchema.permissionDefs.iterator();
            while (permissionIterator.hasNext()) {
                Triple permission = (Triple) permissionIterator.next();
                String code = (String) permission.getFirst();
                // The third element of each permission triple is its default allowed flag, stored
                // as 1 or 0.
                int allowedInt = ((Boolean) permission.getThird()).booleanValue() ? 1 : 0;
                // A permission is inserted only when its code is missing, so existing rows keep
                // their current allowed value.
                if (DbMapUtils.queryRow(db, "SELECT code FROM permissions WHERE code=?", new Object[]{ (String) permission.getFirst()}) == null) {
                    String permissionSql = "INSERT INTO permissions(code, allowed) VALUES(?,?)";
                    db.insert(permissionSql, code, Integer.valueOf(allowedInt));
                }
            }
            Iterator categoryIterator = DbSchema.expenseCategoryNames.iterator();
            int categoryIndex = 0;
            while (categoryIterator.hasNext()) {
                Object categoryName = categoryIterator.next();
                // Sort order is 1-based: the first category name gets 1 and the second gets 2.
                int sortOrder = categoryIndex + 1;
                // The index can only be negative after int overflow, which is reported through
                // throwIndexOverflow.
                if (categoryIndex < 0) {
                    CollectionsKt.throwIndexOverflow();
                    throw null;
                }
                String categoryNameStr = (String) categoryName;
                if (DbMapUtils.queryRow(db, "SELECT id FROM expense_categories WHERE name=?", new Object[]{categoryNameStr}) == null) {
                    // A category is inserted only if its name is absent; the system flag is 1 only
                    // for "Ongkos Kirim" and 0 for every other name.
                    db.insert("INSERT INTO expense_categories(name, sort, system) VALUES(?,?,?)", categoryNameStr, Integer.valueOf(sortOrder), Integer.valueOf(Intrinsics.areEqual(categoryNameStr, "Ongkos Kirim") ? 1 : 0));
                }
                categoryIndex = sortOrder;
            }
        }
        if (fromVersion < 2) {
            // Invoked with a table name, this producer's results are used as that table's column
            // names. The purchases result is cast to Set, and the purchase_items result is cast to
            // Iterable.
            ValueProducer tableInfoProvider = new ValueProducer(1, db);
            Set purchasesColumns = (Set) tableInfoProvider.invoke("purchases");
            Iterable purchaseItemsColumns = (Iterable) tableInfoProvider.invoke("purchase_items");
            ArrayList prefixedItemColumns = new ArrayList(CollectionsKt.collectionSizeOrDefault(purchaseItemsColumns, 10));
            Iterator itemColumnIterator = purchaseItemsColumns.iterator();
            while (itemColumnIterator.hasNext()) {
                // Item columns get an "i." prefix so both tables share one lookup set without name
                // clashes; for example, a purchase_items column qty is stored as "i.qty".
                prefixedItemColumns.add("i." + ((String) itemColumnIterator.next()));
            }
            Intrinsics.checkNotNullParameter(purchasesColumns, "<this>");
            // The set is sized for both column lists together.
            int capacity = MapsKt.mapCapacity(Integer.valueOf(prefixedItemColumns.size()).intValue() + purchasesColumns.size());
            LinkedHashSet existingColumns = new LinkedHashSet(capacity);
            existingColumns.addAll(purchasesColumns);
            existingColumns.addAll(prefixedItemColumns);
            List migrationSqls = DbSchema.purchaseMigrations;
            Iterator migrationIterator = migrationSqls.iterator();
            while (migrationIterator.hasNext()) {
                String migrationSql = (String) migrationIterator.next();
                // A statement that does not match this pattern runs unconditionally.
                Pattern addColumnPattern = Pattern.compile("ALTER TABLE (\\w+) ADD COLUMN (\\w+)");
                Intrinsics.checkNotNullExpressionValue(addColumnPattern, "compile(...)");
                Intrinsics.checkNotNullParameter(migrationSql, "input");
                Matcher matcher = addColumnPattern.matcher(migrationSql);
                Intrinsics.checkNotNullExpressionValue(matcher, "matcher(...)");
                Matcher matchResult = !matcher.find(0) ? null : matcher;
                // Skip columns that already exist; item columns are tracked with an "i." prefix.
                if (matchResult != null) {
                    String tableName = matchResult.group(1);
                    String keySuffix = matchResult.group(2);
                    // Any table other than purchases is looked up with the "i." prefix. For
                    // example, "ALTER TABLE purchase_items ADD COLUMN note" checks "i.note".
                    String columnKey = (Intrinsics.areEqual(tableName, "purchases") ? keySuffix : "i." + keySuffix);
                    if (existingColumns.contains(columnKey)) continue;
                }
                db.executeSql(migrationSql);
            }
        }
        if (fromVersion < 3) {
            ArrayList productTableInfo = db.query("PRAGMA table_info(products)");
            ArrayList productColumnNames = new ArrayList();
            Iterator productColumnIterator = productTableInfo.iterator();
            while (productColumnIterator.hasNext()) {
                Map columnRow = (Map) productColumnIterator.next();
                String columnName = DbMapUtils.getString("name", (Map) columnRow);
                if (columnName != null) {
                    productColumnNames.add(columnName);
                }
            }
            Set existingProductColumns = CollectionsKt.toSet(productColumnNames);
            List catalogColumnSqls = DbSchema.catalogStatements;
            Iterator catalogColumnIterator = catalogColumnSqls.iterator();
            while (catalogColumnIterator.hasNext()) {
                String catalogColumnSql = (String) catalogColumnIterator.next();
                // This pattern does not check the table name, so every catalog statement is
                // compared only against the products columns.
                Pattern addedColumnPattern = Pattern.compile("ADD COLUMN (\\w+)");
                Intrinsics.checkNotNullExpressionValue(addedColumnPattern, "compile(...)");
                Intrinsics.checkNotNullParameter(catalogColumnSql, "input");
                Matcher matcher = addedColumnPattern.matcher(catalogColumnSql);
                Intrinsics.checkNotNullExpressionValue(matcher, "matcher(...)");
                Matcher matchResult = !matcher.find(0) ? null : matcher;
                if (matchResult != null) {
                    String addedColumnName = matchResult.group(1);
                    if (existingProductColumns.contains(addedColumnName)) continue;
                }
                db.executeSql(catalogColumnSql);
            }
        }
        if (fromVersion < 4) {
            ArrayList salesTableInfo = db.query("PRAGMA table_info(sales)");
            ArrayList salesColumnNames = new ArrayList();
            Iterator salesColumnIterator = salesTableInfo.iterator();
            while (salesColumnIterator.hasNext()) {
                Map columnRow = (Map) salesColumnIterator.next();
                String columnName = DbMapUtils.getString("name", (Map) columnRow);
                if (columnName != null) {
                    salesColumnNames.add(columnName);
                }
            }
            Set existingSalesColumns = CollectionsKt.toSet(salesColumnNames);
            List depositColumnSqls = DbSchema.depositStatements;
            Iterator depositColumnIterator = depositColumnSqls.iterator();
            while (depositColumnIterator.hasNext()) {
                String depositColumnSql = (String) depositColumnIterator.next();
                // Only statements that alter sales are matched; any other deposit statement always
                // runs.
                Pattern addColPattern = Pattern.compile("ALTER TABLE sales ADD COLUMN (\\w+)");
                Intrinsics.checkNotNullExpressionValue(addColPattern, "compile(...)");
                Intrinsics.checkNotNullParameter(depositColumnSql, "input");
                Matcher matcher = addColPattern.matcher(depositColumnSql);
                Intrinsics.checkNotNullExpressionValue(matcher, "matcher(...)");
                Matcher matchResult = !matcher.find(0) ? null : matcher;
                if (matchResult != null) {
                    String addedColumnName = matchResult.group(1);
                    if (existingSalesColumns.contains(addedColumnName)) continue;
                }
                db.executeSql(depositColumnSql);
            }
        }
        return Unit.INSTANCE;
    }
}
