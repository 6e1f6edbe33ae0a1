/*
 * Removes one record by id and logs it, using a row the caller loaded beforehand for the message
 * text. Kind 0 clears a customer's active flag and keeps the row. Kind 1 deletes an expense. Any
 * other kind deletes an expense category, but only when no expense references it.
 */
package app.routes;

import app.core.ApiErrors;
import app.core.CurrencyFormat;
import app.core.DbMapUtils;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import java.util.Map;

public final class RecordDeleteTask implements Function0 {
    public final int kind;
    public final ApiRouter router;
    public final long id;
    public final CurrentUser user;
    /**
     * Read only for log text: a customer or category name, or an expense's category_name and
     * amount.
     */
    public final Map row;

    public RecordDeleteTask(ApiRouter router, long id, CurrentUser user, Map row, int kind) {
        this.kind = kind;
        this.router = router;
        this.id = id;
        this.user = user;
        this.row = row;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            // Only active is set to 0, so the customer row and anything pointing at its id remain.
            case 0:
                ((AppDatabase) router.primary).database.executeSql("UPDATE customers SET active=0 WHERE id=?", id);
                router.logActivity(user, "pelanggan_hapus", "Hapus pelanggan " + DbMapUtils.getString("name", row));
                return Unit.INSTANCE;
            case 1:
                ((AppDatabase) router.primary).database.executeSql("DELETE FROM expenses WHERE id=?", id);
                router.logActivity(user, "pengeluaran_hapus", "Hapus " + DbMapUtils.getString("category_name", row) + " " + CurrencyFormat.formatRupiah(DbMapUtils.getLong("amount", row)));
                return Unit.INSTANCE;
            default:
                // Any expense with this category_id blocks the delete with a bad-request error;
                // with a count of 0 the row is removed.
                if (DbMapUtils.queryLong(((AppDatabase) router.primary).database, "SELECT COUNT(*) FROM expenses WHERE category_id=?", Long.valueOf(id)) > 0L) {
                    ApiErrors.throwBadRequest("Kategori sudah dipakai pengeluaran, tidak bisa dihapus");
                    throw null;
                } else {
                    ((AppDatabase) router.primary).database.executeSql("DELETE FROM expense_categories WHERE id=?", id);
                    router.logActivity(user, "kategori_biaya", "Hapus kategori pengeluaran " + DbMapUtils.getString("name", row));
                    return Unit.INSTANCE;
                }
        }
    }
}
