/*
 * Runs one of two admin database operations as a deferred Function0 call, choosing the branch by
 * kind. Kind 0 edits an existing user's name, username and active flag after a username check.
 * Every other kind runs a stock count over a list of JSON lines: for each line it stores an
 * adjustment row, books any non-zero difference as a stock move, and collects a summary map. The
 * generic fields mean different things in each branch, so a caller must pass values of the types
 * that branch casts them to.
 */
package app.routes;

import app.actions.DatabaseHelper;
import kotlin.Unit;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import app.core.AccountingQueries;
import app.core.ApiErrors;
import app.core.DbMapUtils;
import app.core.JsonAccess;
import kotlin.jvm.functions.Function0;
import kotlinx.serialization.json.JsonObject;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public final class AdminTask implements Function0 {
    public final int kind;
    public final Object target;
    public final Object input;
    /**
     * In the stock-count branch this is the epoch-millisecond timestamp of the count; in kind 0 it
     * carries the id of the user being edited.
     */
    public final long now;
    public final Object user;
    /**
     * In the stock-count branch this marks rows as demo data and turns off the activity log. In
     * kind 0 it is written as the user's active flag, and when it is false the user's sessions are
     * deleted.
     */
    public final boolean isDemo;

    public AdminTask(Object target, Object input, long now, Object user, boolean isDemo, int kind) {
        this.kind = kind;
        this.target = target;
        this.input = input;
        this.now = now;
        this.user = user;
        this.isDemo = isDemo;
    }

    @Override
    public final Object invoke() {
        Object result = null;
        Object user = this.user;
        Object input = this.input;
        long now = this.now;
        Object target = this.target;
        switch (this.kind)
        {
            default:
                // Stock-count branch: target must be an Iterable of JsonObject lines, input the
                // ApiRouter whose primary database is used, and user the CurrentUser.
                Iterable lines = (Iterable)target;
                // The list is presized to the line count, or 10 when the Iterable has no known
                // size, because one summary map is added per line.
                ArrayList items = new ArrayList(CollectionsKt.collectionSizeOrDefault(lines, 10));
                Iterator iterator = lines.iterator();
                do
                {
                    if(!iterator.hasNext())
                        break;
                    JsonObject line = (JsonObject)iterator.next();
                    Long lineProductId = JsonAccess.getLong(line, "product_id");
                    // Each line is checked in this order before anything is written for it:
                    // product_id is present, the product row exists, counted is present, and
                    // counted is not negative. Failures go through ApiErrors.throwBadRequest.
                    if(lineProductId == null)
                        ApiErrors.throwBadRequest("product_id wajib");
                    long productId = lineProductId.longValue();
                    ApiRouter router = (ApiRouter)input;
                    Map product = DbMapUtils.queryRow(((AppDatabase)router.primary).database, "SELECT * FROM products WHERE id=?", new Object[] {
                            lineProductId
                    });
                    if(product == null)
                        ApiErrors.throwBadRequest((new StringBuilder("Barang #")).append(productId).append(" tidak ditemukan").toString());
                    Long counted = JsonAccess.getLong(line, "counted");
                    if(counted == null)
                        ApiErrors.throwBadRequest("Stok hasil hitung wajib diisi");
                    long countedValue = counted.longValue();
                    if(countedValue < 0L)
                        ApiErrors.throwBadRequest("Stok hasil hitung tidak boleh minus");
                    long stock = DbMapUtils.getLong("stock", product);
                    // Example: stock 10 and counted 7 give diff -3; counted 12 gives +2.
                    long diff = countedValue - stock;
                    String reason = JsonAccess.getTrimmedString(line, "reason");
                    // A missing or blank reason becomes the default text, so the stored reason is
                    // never empty.
                    if(reason != null)
                    {
                        String givenReason;
                        if(reason.length() > 0)
                            givenReason = reason;
                        else
                            givenReason = null;
                        if(givenReason == null)
                            reason = "Stock opname";
                        else
                            reason = givenReason;
                    } else
                    {
                        reason = "Stock opname";
                    }
                    DatabaseHelper databaseHelper = ((AppDatabase)router.primary).database;
                    String userName = ((CurrentUser)user).name;
                    // The adjustment row is written even when diff is 0, so a count that matches
                    // stock is still recorded. Its generated id is needed below to build the
                    // stock-move reference.
                    long adjustmentId = databaseHelper.insert("INSERT INTO stock_adjustments(date, created_at, product_id, before, counted, diff, reason, note, user_name, is_demo) VALUES(?,?,?,?,?,?,?,?,?,?)", new Object[] {
                            DateUtils.formatEpochMillis(now), Long.valueOf(now), lineProductId,
                            Long.valueOf(stock), counted, Long.valueOf(diff), reason,
                            JsonAccess.getTrimmedString(line, "note"), userName,
                            Integer.valueOf(isDemo ? 1 : 0)
                    });
                    // Only a real difference moves stock. For example, diff -3 with adjustment id
                    // 42 records a move of -3 of type adjust at the product's avg_cost, with
                    // reference ADJ-42.
                    if(diff != 0L)
                    {
                        double avgCost = DbMapUtils.getDouble("avg_cost", product);
                        AppDatabase appDatabase = (AppDatabase)router.primary;
                        StringBuilder refBuilder = new StringBuilder("ADJ-");
                        refBuilder.append(adjustmentId);
                        String ref = refBuilder.toString();
                        AccountingQueries.recordStockMove(appDatabase, productId, diff, "adjust", avgCost, ref, userName, now, isDemo);
                    }
                    // Demo runs skip the activity log; the logged detail shows the product name,
                    // old stock, counted value and reason.
                    if(!isDemo)
                    {
                        StringBuilder detail = new StringBuilder("Koreksi stok ");
                        detail.append(DbMapUtils.getString("name", product));
                        detail.append(": ");
                        detail.append(stock);
                        detail.append(" \u2192 ");
                        detail.append(countedValue);
                        detail.append(" (");
                        detail.append(reason);
                        detail.append(')');
                        router.logActivity((CurrentUser)user, "koreksi_stok", detail.toString());
                    }
                    // The summary echoes the stored adjustment, including the before value read
                    // from the product row at the time of the count.
                    Pair pairs[] = new Pair[7];
                    pairs[0] = new Pair("id", Long.valueOf(adjustmentId));
                    pairs[1] = new Pair("product_id", lineProductId);
                    pairs[2] = new Pair("name", DbMapUtils.getString("name", product));
                    pairs[3] = new Pair("before", Long.valueOf(stock));
                    pairs[4] = new Pair("counted", counted);
                    pairs[5] = new Pair("diff", Long.valueOf(diff));
                    pairs[6] = new Pair("reason", reason);
                    items.add(MapsKt.toMap(pairs));
                } while(true);
                Pair resultPairs[] = new Pair[2];
                resultPairs[0] = new Pair("ok", Boolean.TRUE);
                resultPairs[1] = new Pair("items", items);
                // The result is a map with ok set to true and items in the same order as the input
                // lines.
                result = MapsKt.toMap(resultPairs);
                break;

            // Kind 0: target is the SetupService, input the new username, user the new display
            // name, now the user id, and isDemo the active flag.
            case 0:
                SetupService setup = (SetupService)target;
                DatabaseHelper setupDb = ((AppDatabase)setup.app).database;
                String username = (String)input;
                Object args[] = new Object[2];
                args[0] = username;
                args[1] = Long.valueOf(now);
                // The username must not belong to any other user id; an edit that keeps the user's
                // own username passes.
                if(DbMapUtils.queryRow(setupDb, "SELECT id FROM users WHERE username=? AND id<>?", args) != null)
                    ApiErrors.throwBadRequest("Username sudah dipakai");
                AppDatabase store = (AppDatabase)setup.app;
                store.database.executeSql("UPDATE users SET name=?, username=?, active=? WHERE id=?", new Object[] {
                        (String)user, username, Integer.valueOf(isDemo ? 1 : 0), Long.valueOf(now)
                });
                // Deactivating a user (isDemo false) also deletes that user's session rows.
                if(!isDemo)
                    store.database.executeSql("DELETE FROM sessions WHERE user_id=?", new Object[] {
                            Long.valueOf(now)
                    });
                // Kind 0 returns Unit.
                result = Unit.INSTANCE;
                break;

        }
        return result;
    }
}
