/*
 * Inserts a manual expense or updates an existing one, then logs it; a null existing row selects
 * the insert. Date, category id, a copy of the category name, amount and note are written in both
 * cases. invoke returns the expense id.
 */
package app.routes;

import app.core.CurrencyFormat;
import app.core.DbMapUtils;
import kotlin.jvm.functions.Function0;
import java.util.Map;

public final class ExpenseSaveTask implements Function0 {
    public final Map existing;
    public final ApiRouter router;
    public final String date;
    public final long categoryId;
    public final Map category;
    public final long amount;
    public final String note;
    public final CurrentUser user;
    public final Long expenseId;

    public ExpenseSaveTask(Map existing, ApiRouter router, String date, long categoryId, Map category, long amount, String note, CurrentUser user, Long expenseId) {
        this.existing = existing;
        this.router = router;
        this.date = date;
        this.categoryId = categoryId;
        this.category = category;
        this.amount = amount;
        this.note = note;
        this.user = user;
        this.expenseId = expenseId;
    }

    @Override
    public final Object invoke() {
        long id;

        if (existing == null) {
            // New rows get source 'manual', a NULL ref_id, created_at from currentTime and the
            // user's name. The category name is copied from the category map.
            id = ((AppDatabase) router.primary).database.insert("INSERT INTO expenses(date, created_at, category_id, category_name, amount, note, source, ref_id, user_name) VALUES(?,?,?,?,?,?,'manual',NULL,?)", date, ((AppDatabase) router.primary).currentTime(), categoryId, DbMapUtils.getString("name", category), amount, note, user.name);
        } else {
            ((AppDatabase) router.primary).database.executeSql("UPDATE expenses SET date=?, category_id=?, category_name=?, amount=?, note=? WHERE id=?", date, categoryId, DbMapUtils.getString("name", category), amount, note, expenseId);
            // The update is keyed by expenseId, and unboxing it throws NullPointerException if
            // existing is non-null but expenseId is null.
            id = expenseId;
        }
        // The message is the category name and the formatted amount, followed by " – " and the
        // note only when the note is not null.
        router.logActivity(user, existing == null ? "pengeluaran_tambah" : "pengeluaran_ubah", DbMapUtils.getString("name", category) + " " + CurrencyFormat.formatRupiah(amount) + (note != null ? " – " + note : ""));
        return id;
    }
}
