package app.routes;

import app.actions.DatabaseHelper;
import app.core.ApiErrors;
import app.core.DbMapUtils;
import app.core.JsonAccess;
import task.Task;
import json.JsonObject;
import java.util.Map;

/**
 * Creates a new expense category or renames an existing one; names must be unique.
 */
public final class ExpenseCategorySaveTask implements Task {
    public final ApiRouter session;
    public final String name;
    public final Long id;
    public final JsonObject form;
    public final User user;

    public ExpenseCategorySaveTask(ApiRouter router, String name, Long id, JsonObject jsonObject, User user) {
        this.session = router;
        this.name = name;
        this.id = id;
        this.form = jsonObject;
        this.user = user;
    }

    @Override
    public final Object execute() {
        DatabaseHelper database = ((StoreDatabase) session.primary).database;
        Long l = id;
        // The duplicate check skips the category's own row. A new category passes -1, so every row
        // with an id other than -1 is checked.
        Object queryRow = DbMapUtils.queryRow(database, "SELECT id FROM expense_categories WHERE name=? AND id<>?", name, Long.valueOf(l != null ? l.longValue() : -1));
        if (queryRow != null) {
            ConfigUtils.failWithMessage("Kategori ", name, " sudah ada");
            throw null;
        }
        Object insert;
        // New categories go last: sort is MAX(sort)+1, e.g. max 4 gives 5, and an empty table
        // gives 1. The system flag is always 0.
        if (l == null) {
            insert = ((StoreDatabase) session.primary).database.insert("INSERT INTO expense_categories(name, sort, system) VALUES(?,?,0)", name, Long.valueOf(DbMapUtils.queryLong(((StoreDatabase) session.primary).database, "SELECT COALESCE(MAX(sort),0)+1 FROM expense_categories")));
        } else {
            Map row = DbMapUtils.queryRow(((StoreDatabase) session.primary).database, "SELECT * FROM expense_categories WHERE id=?", l);
            if (row == null) {
                ApiErrors.throwNotFound("Kategori tidak ditemukan");
                throw null;
            } else if (DbMapUtils.getLong("system", row) == 1) {
                ApiErrors.throwBadRequest("Kategori sistem tidak bisa diubah");
                throw null;
            } else {
                // The name is also rewritten in expenses.category_name, which holds a copy, so
                // older expenses show the new name.
                insert = id;
                ((StoreDatabase) session.primary).database.executeSql("UPDATE expense_categories SET name=? WHERE id=?", name, insert);
                ((StoreDatabase) session.primary).database.executeSql("UPDATE expenses SET category_name=? WHERE category_id=?", name, insert);
                // Sort changes only when the form supplies it. On create, the form's sort is
                // ignored.
                Number number = JsonAccess.getLong(form, "sort");
                if (number != null) {
                    ((StoreDatabase) session.primary).database.executeSql("UPDATE expense_categories SET sort=? WHERE id=?", Long.valueOf(number.longValue()), insert);
                }
            }
        }
        session.logActivity(user, "kategori_biaya", (id == null ? "Tambah" : "Ubah") + " kategori pengeluaran " + name);
        return insert;
    }
}
