package app.actions;

import app.core.ApiErrors;
import app.core.DbMapUtils;
import app.core.JsonAccess;
import app.routes.ApiRouter;
import app.routes.AppDatabase;
import app.routes.ConfigUtils;
import app.routes.CurrentUser;
import app.routes.DbSchema;

import kotlin.Triple;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IndexedValue;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import android.net.Uri;

import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * A Function0 whose invoke behaviour is chosen by kind: 0 writes bytes to a content Uri, 1
 * restores a backup into the store database, 2 deletes a customer category, 3 renames one, and any
 * other value appends an activity-log row. The four generic fields hold different types for each
 * kind, so each branch casts them to what it expects.
 */
public final class DataWriteTask implements Function0<Object> {
    /**
     * Selects the branch in invoke; any value outside 0 to 3 falls through to the activity-log
     * insert.
     */
    public final int kind;
    /**
     * Holds a JsBridge for kind 0, an ApiRouter for kinds 1 to 3, and an AppDatabase for the
     * default branch.
     */
    public final Object database;
    public final Object target;
    public final Object payload;
    public final Serializable argument;

    /**
     * Always builds a kind 2 task, which removes a category: argument names the category to
     * remove, and payload is the optional destination for its customers.
     */
    public DataWriteTask(ApiRouter apiRouter, String categoryName, CurrentUser currentUser, String destination) {
        this.kind = 2;
        this.database = apiRouter;
        this.argument = categoryName;
        this.target = currentUser;
        this.payload = destination;
    }

    /**
     * The two generic constructors differ only in the order of the name and data parameters; both
     * store name in argument and data in payload.
     */
    public DataWriteTask(Object storeDatabase, Object uri, Object data, Serializable name, int kind) {
        this.kind = kind;
        this.database = storeDatabase;
        this.target = uri;
        this.payload = data;
        this.argument = name;
    }

    public DataWriteTask(Object storeDatabase, Object uri, String name, Object data, int kind) {
        this.kind = kind;
        this.database = storeDatabase;
        this.target = uri;
        this.argument = name;
        this.payload = data;
    }

    @Override
    public final Object invoke() {
        // Any Throwable from a branch, including a checked IOException from the stream, leaves
        // invoke unchanged through sneakyThrow.
        try {
            switch (this.kind) {
                case 0: {
                    Uri uri = (Uri) this.target;
                    // Mode "w" writes over the target's content; a null stream fails the not-null
                    // check on the next line before anything is written.
                    OutputStream out = ((JsBridge) this.database).activity.getContentResolver().openOutputStream(uri, "w");
                    Intrinsics.checkNotNull(out);
                    // If write throws, closeFinally closes the stream and the write error stays
                    // the one that is thrown; on success the stream is closed explicitly
                    // afterwards.
                    try {
                        out.write((byte[]) this.payload);
                    } catch (Throwable error) {
                        try {
                            throw error;
                        } finally {
                            CloseableKt.closeFinally(out, error);
                        }
                    }
                    out.close();
                    // The result reports success and echoes argument back as name.
                    JSONObject result = new JSONObject().put("ok", true);
                    Intrinsics.checkNotNullParameter(result, "$this$ok");
                    result.put("name", this.argument);
                    return result;
                }
                case 1: {
                    ApiRouter apiRouter = (ApiRouter) this.database;
                    // Every schema table and the sessions table are emptied before any backup row
                    // is inserted, so old rows survive only if the backup or the preserved
                    // settings bring them back.
                    for (String tableName : DbSchema.tableNames) {
                        ((AppDatabase) apiRouter.primary).database.executeSql("DELETE FROM " + tableName);
                    }
                    ((AppDatabase) apiRouter.primary).database.executeSql("DELETE FROM sessions");
                    AppDatabase storeDatabase = (AppDatabase) apiRouter.primary;
                    JsonObject backup = (JsonObject) this.target;
                    // counts receives, for each table, how many backup rows were inserted; a table
                    // that is missing from the backup or has no object rows gets 0.
                    Map counts = (LinkedHashMap) this.payload;
                    DatabaseHelper db = storeDatabase.database;
                    for (String table : DbSchema.tableNames) {
                        Object tableData = backup.get(table);
                        // A table entry that is absent or not an array is treated like an empty
                        // one, and non-object elements inside an array are dropped.
                        JsonArray tableRows = tableData instanceof JsonArray ? (JsonArray) tableData : null;
                        List rows;
                        if (tableRows != null) {
                            ArrayList objects = new ArrayList();
                            rows = objects;
                            for (Object element : tableRows) {
                                if (element instanceof JsonObject) {
                                    objects.add(element);
                                }
                            }
                        } else {
                            rows = CollectionsKt.emptyList();
                        }
                        if (rows.isEmpty()) {
                            counts.put(table, 0);
                        } else {
                            ArrayList columnNames = new ArrayList();
                            for (Object column : db.query("PRAGMA table_info(" + table + ")")) {
                                String columnName = DbMapUtils.getString("name", (Map) column);
                                if (columnName != null) {
                                    columnNames.add(columnName);
                                }
                            }
                            Set tableColumns = CollectionsKt.toSet(columnNames);
                            int inserted = 0;
                            for (Object rowObject : rows) {
                                JsonObject row = (JsonObject) rowObject;
                                ArrayList columns = new ArrayList();
                                for (Object key : row.keySet()) {
                                    if (tableColumns.contains(key)) {
                                        columns.add(key);
                                    }
                                }
                                // A row that shares no column with the table is skipped and not
                                // counted; for example, a row with only the key foo adds nothing
                                // to inserted unless the table has a foo column.
                                if (columns.isEmpty()) {
                                    continue;
                                } else {
                                    if (Intrinsics.areEqual(table, "settings")) {
                                        String key = JsonAccess.getTrimmedString(row, "key");
                                        // Settings kept from the current install are not overwritten by the backup.
                                        if (((Set) apiRouter.secondary).contains(key)) {
                                            continue;
                                        }
                                    }
                                    // The column list and the value list are both built from columns
                                    // in the same order, so each value lines up with its column.
                                    // OR REPLACE lets a backup row replace an existing row with
                                    // the same key.
                                    String sql = "INSERT OR REPLACE INTO " + table + "(" + CollectionsKt.joinToString(columns, ",", "", "", -1, "...", new ResultMapper(6)) + ") VALUES(" + CollectionsKt.joinToString(columns, ",", "", "", -1, "...", new ResultMapper(7)) + ")";
                                    // Each JSON value is converted by JsonAccess.toNativeValue and
                                    // bound as a parameter. Only the table name and the column
                                    // names appear in the SQL text, and the column names have been
                                    // checked against the table's columns.
                                    ArrayList rowValues = new ArrayList(CollectionsKt.collectionSizeOrDefault(columns, 10));
                                    for (Object column : columns) {
                                        rowValues.add(JsonAccess.toNativeValue((JsonElement) row.get((String) column)));
                                    }
                                    Object[] values = rowValues.toArray(new Object[0]);
                                    db.insert(sql, Arrays.copyOf(values, values.length));
                                    // inserted counts rows that were sent to the database, so a
                                    // row that replaced an existing one is counted too.
                                    inserted++;
                                }
                            }
                            counts.put(table, inserted);
                        }
                    }
                    // After the tables are loaded, each entry in argument with a non-null value is
                    // written into settings, overwriting any row the backup gave for that key; a
                    // null value is skipped.
                    for (Map.Entry entry : (Set<Map.Entry>) ((HashMap) this.argument).entrySet()) {
                        String key = (String) entry.getKey();
                        String value = (String) entry.getValue();
                        if (value != null) {
                            db.executeSql("INSERT OR REPLACE INTO settings(key, value) VALUES(?,?)", key, value);
                        }
                    }
                    List tables = DbSchema.tableNames;
                    // Runs only after the backup rows and the preserved settings are in place, so
                    // it works on the restored settings table.
                    DbSchema.seedDefaultSettings(db);
                    // A permission definition whose code the backup did not provide is inserted
                    // with allowed set to 1 or 0 from the triple's third element; codes that were
                    // restored keep their restored value.
                    for (Object item : DbSchema.permissionDefs) {
                        Triple permission = (Triple) item;
                        String code = (String) permission.getFirst();
                        int allowed = ((Boolean) permission.getThird()).booleanValue() ? 1 : 0;
                        if (DbMapUtils.queryRow(db, "SELECT code FROM permissions WHERE code=?", code) == null) {
                            db.insert("INSERT INTO permissions(code, allowed) VALUES(?,?)", code, Integer.valueOf(allowed));
                        }
                    }
                    // Default expense categories are added only when the restored table is empty.
                    // sort starts at 1, so the first name gets sort 1 and the third gets 3, and
                    // only the name "Ongkos Kirim" gets system 1.
                    if (DbMapUtils.queryLong(db, "SELECT COUNT(*) FROM expense_categories") == 0L) {
                        Iterator categoryIterator = DbSchema.expenseCategoryNames.iterator();
                        int i = 0;
                        while (categoryIterator.hasNext()) {
                            Object next = categoryIterator.next();
                            int sort = i + 1;
                            // i can only be negative after the int index has overflowed, which
                            // throwIndexOverflow reports.
                            if (i < 0) {
                                CollectionsKt.throwIndexOverflow();
                                throw null;
                            }
                            String catName = (String) next;
                            db.insert("INSERT INTO expense_categories(name, sort, system) VALUES(?,?,?)", catName, Integer.valueOf(sort), Intrinsics.areEqual(catName, "Ongkos Kirim") ? 1 : 0);
                            i = sort;
                        }
                    }
                    // This check comes after every write, so it tests the restored data; a backup
                    // with no active owner makes the task fail with a bad request.
                    if (DbMapUtils.queryRow(db, "SELECT id FROM users WHERE role='owner' AND active=1") == null) {
                        ApiErrors.throwBadRequest("Backup tidak berisi akun Owner");
                        throw null;
                    }
                    return Unit.INSTANCE;
                }
                case 2: {
                    ApiRouter apiRouter = (ApiRouter) this.database;
                    List customerCategories = apiRouter.customerCategories();
                    // categoryIndex finds where argument sits in the list, and the stored name at
                    // that index, not argument itself, is used from here on.
                    String removed = (String) customerCategories.get(ApiRouter.categoryIndex(customerCategories, (String) this.argument));
                    // Every entry equal to removed is dropped, duplicates included; removing the
                    // only category fails before the database is touched.
                    ArrayList remaining = new ArrayList();
                    for (Object category : customerCategories) {
                        if (!Intrinsics.areEqual(category, removed)) {
                            remaining.add(category);
                        }
                    }
                    if (remaining.isEmpty()) {
                        ApiErrors.throwBadRequest("Minimal harus ada 1 kategori pelanggan");
                        throw null;
                    }
                    AppDatabase storeDatabase = (AppDatabase) apiRouter.primary;
                    // Only active customers are counted for the guard, but the UPDATE below moves
                    // every customer in the category, whether active or not.
                    long customerCount = DbMapUtils.queryLong(storeDatabase.database, "SELECT COUNT(*) FROM customers WHERE category=? AND active=1", removed);
                    String destination = null;
                    for (Object category : remaining) {
                        String wanted = (String) this.payload;
                        // destination is the first remaining category equal to the trimmed
                        // payload, ignoring case; a null payload matches nothing. For example, a
                        // payload of " retail " picks a stored "Retail".
                        if (StringsKt.equals((String) category, wanted != null ? StringsKt.trim(wanted).toString() : null, true)) {
                            destination = (String) category;
                            break;
                        }
                    }
                    if (customerCount > 0 && destination == null) {
                        ApiErrors.throwBadRequest("Masih ada " + customerCount + " pelanggan di kategori " + removed + ". Pilih kategori tujuan untuk memindahkan mereka.");
                        throw null;
                    }
                    // With no active customers and no matching destination, the first remaining
                    // category receives any inactive customers and their sales.
                    if (destination == null) {
                        destination = (String) CollectionsKt.first(remaining);
                    }
                    DatabaseHelper db = storeDatabase.database;
                    db.executeSql("UPDATE customers SET category=? WHERE category=?", destination, removed);
                    // Only sales tied to a customer (customer_id not null) are moved; sales
                    // without a customer keep the old category text.
                    db.executeSql("UPDATE sales SET customer_category=? WHERE customer_category=? AND customer_id IS NOT NULL", destination, removed);
                    apiRouter.saveCustomerCategories(remaining);
                    // The detail mentions the move only when active customers were counted.
                    String detail = "Hapus kategori pelanggan " + removed + (customerCount > 0 ? " (" + customerCount + " pelanggan dipindah ke " + destination + ")" : "");
                    apiRouter.logActivity((CurrentUser) this.target, "kategori_pelanggan", detail);
                    return Unit.INSTANCE;
                }
                case 3: {
                    ApiRouter apiRouter = (ApiRouter) this.database;
                    // A copy of the category list is edited and then saved whole.
                    ArrayList categories = new ArrayList(apiRouter.customerCategories());
                    // The old name is looked up from the trimmed "old" field of the JSON in
                    // target, and the stored entry at the index found is used as oldName.
                    int categoryIndex = ApiRouter.categoryIndex(categories, JsonAccess.getTrimmedString((JsonObject) this.target, "old"));
                    String oldName = (String) categories.get(categoryIndex);
                    String newName = (String) this.argument;
                    Iterable indexed = CollectionsKt.withIndex(categories);
                    // The loop rejects newName if it equals, ignoring case, any entry other than
                    // the one being renamed. So renaming "Retail" to "retail" is allowed, but
                    // renaming it to another existing entry's name fails. newName is used exactly
                    // as passed in, without trimming.
                    if (!(indexed instanceof Collection) || !((Collection) indexed).isEmpty()) {
                        Iterator indexing = indexed.iterator();
                        while (true) {
                            if (!indexing.hasNext()) {
                                break;
                            }
                            IndexedValue item = (IndexedValue) indexing.next();
                            if (item.getIndex() != categoryIndex && StringsKt.equals((String) item.getValue(), newName, true)) {
                                ConfigUtils.failWithMessage("Kategori ", newName, " sudah ada");
                                throw null;
                            }
                        }
                    }
                    // Only the entry at categoryIndex changes, so the list keeps its order.
                    categories.set(categoryIndex, newName);
                    apiRouter.saveCustomerCategories(categories);
                    AppDatabase storeDatabase = (AppDatabase) apiRouter.primary;
                    storeDatabase.database.executeSql("UPDATE customers SET category=? WHERE category=?", newName, oldName);
                    storeDatabase.database.executeSql("UPDATE sales SET customer_category=? WHERE customer_category=? AND customer_id IS NOT NULL", newName, oldName);
                    // Here the acting user is in payload, while the kind 2 branch reads it from
                    // target.
                    apiRouter.logActivity((CurrentUser) this.payload, "kategori_pelanggan", "Ubah kategori pelanggan " + oldName + " \u2192 " + newName);
                    return Unit.INSTANCE;
                }
                default: {
                    AppDatabase storeDatabase = (AppDatabase) this.database;
                    DatabaseHelper db = storeDatabase.database;
                    // The row records the store's current time, the user's id and name, or null
                    // for both when target is null, argument as the action and payload as the
                    // detail; invoke returns what db.insert returns.
                    Long now = storeDatabase.currentTime();
                    CurrentUser currentUser = (CurrentUser) this.target;
                    return db.insert("INSERT INTO activity_log(created_at, user_id, user_name, action, detail) VALUES(?,?,?,?,?)", now, currentUser != null ? Long.valueOf(currentUser.userId) : null, currentUser != null ? currentUser.name : null, this.argument, this.payload);
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions from the task body without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original Throwable is thrown as it is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
