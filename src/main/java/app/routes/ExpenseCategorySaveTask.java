/*
 * Creates an expense category or renames an existing one and logs the change; invoke returns the
 * saved id. A name held by another category is rejected. Categories flagged system=1 cannot be
 * edited. A rename is copied into expenses.category_name, and a numeric sort from the form is
 * applied if present.
 */
package app.routes;

import app.actions.DatabaseHelper;
import app.core.ApiErrors;
import app.core.DbMapUtils;
import app.core.JsonAccess;
import kotlin.jvm.functions.Function0;
import kotlinx.serialization.json.JsonObject;
import java.util.Map;

public final class ExpenseCategorySaveTask implements Function0 {
    public final ApiRouter router;
    public final String name;
    public final Long id;
    public final JsonObject form;
    public final CurrentUser user;

    public ExpenseCategorySaveTask(ApiRouter router, String name, Long id, JsonObject form, CurrentUser user) {
        this.router = router;
        this.name = name;
        this.id = id;
        this.form = form;
        this.user = user;
    }

    @Override
    public final Object invoke() {
        DatabaseHelper database = ((AppDatabase) router.primary).database;
        // For a new category, -1 fills the id<>? slot, so any row with the same name counts as a
        // duplicate. When editing, the category's own row is excluded, so saving an unchanged name
        // passes.
        Object duplicate = DbMapUtils.queryRow(database, "SELECT id FROM expense_categories WHERE name=? AND id<>?", name, Long.valueOf(id != null ? id.longValue() : -1));
        if (duplicate != null) {
            ConfigUtils.failWithMessage("Kategori ", name, " sudah ada");
            throw null;
        }
        Object savedId;
        if (id == null) {
            // The new category is placed last with system=0: sort is MAX(sort)+1, or 1 on an empty
            // table because of COALESCE. For example, a current max of 4 gives 5.
            savedId = ((AppDatabase) router.primary).database.insert("INSERT INTO expense_categories(name, sort, system) VALUES(?,?,0)", name, Long.valueOf(DbMapUtils.queryLong(((AppDatabase) router.primary).database, "SELECT COALESCE(MAX(sort),0)+1 FROM expense_categories")));
        } else {
            // The row is loaded to confirm the category exists and to read its system flag before
            // anything is changed.
            Map row = DbMapUtils.queryRow(((AppDatabase) router.primary).database, "SELECT * FROM expense_categories WHERE id=?", id);
            if (row == null) {
                ApiErrors.throwNotFound("Kategori tidak ditemukan");
                throw null;
            } else if (DbMapUtils.getLong("system", row) == 1) {
                // Rows with system equal to 1 reach this branch and are refused with a bad-request
                // error.
                ApiErrors.throwBadRequest("Kategori sistem tidak bisa diubah");
                throw null;
            } else {
                // Both the category and every expense with this category_id get the new name,
                // keeping the stored copies in step.
                savedId = id;
                ((AppDatabase) router.primary).database.executeSql("UPDATE expense_categories SET name=? WHERE id=?", name, savedId);
                ((AppDatabase) router.primary).database.executeSql("UPDATE expenses SET category_name=? WHERE category_id=?", name, savedId);
                // Sort changes only when the form carries a numeric "sort"; otherwise the stored
                // order is kept.
                Number number = JsonAccess.getLong(form, "sort");
                if (number != null) {
                    ((AppDatabase) router.primary).database.executeSql("UPDATE expense_categories SET sort=? WHERE id=?", Long.valueOf(number.longValue()), savedId);
                }
            }
        }
        // The message prefix follows whether an id was given, not whether the row existed.
        router.logActivity(user, "kategori_biaya", (id == null ? "Tambah" : "Ubah") + " kategori pengeluaran " + name);
        return savedId;
    }
}
