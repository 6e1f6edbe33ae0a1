package app.routes;

import task.Task;
import json.JsonObject;
import java.util.Map;

/**
 * Creates a customer when existing is null, otherwise updates the customer with id. Returns the
 * customer id.
 */
public final class CustomerSaveTask implements Task {
    public final Map existing;
    public final ApiRouter session;
    public final String name;
    public final String category;
    public final Long id;
    public final User user;
    public final JsonObject form;

    public CustomerSaveTask(Map map, ApiRouter router, String name, String category, Long l, User user, JsonObject jsonObject) {
        this.existing = map;
        this.session = router;
        this.name = name;
        this.category = category;
        this.id = l;
        this.user = user;
        this.form = jsonObject;
    }

    @Override
    public final Object execute() {
        long j;
        // New customers always start with active=1. On update, the name and category copies in
        // sales rows are rewritten too.
        if (existing == null) {
            j = ((StoreDatabase) session.primary).database.insert("INSERT INTO customers(name, category, phone, address, note, active, created_at) VALUES(?,?,?,?,?,1,?)", name, category, ApiRouter.resolveParam(form, existing, "phone"), ApiRouter.resolveParam(form, existing, "address"), ApiRouter.resolveParam(form, existing, "note"), ((StoreDatabase) session.primary).currentTime());
        } else {
            ((StoreDatabase) session.primary).database.executeSql("UPDATE customers SET name=?, category=?, phone=?, address=?, note=? WHERE id=?", name, category, ApiRouter.resolveParam(form, existing, "phone"), ApiRouter.resolveParam(form, existing, "address"), ApiRouter.resolveParam(form, existing, "note"), id);
            ((StoreDatabase) session.primary).database.executeSql("UPDATE sales SET customer_name=?, customer_category=? WHERE customer_id=?", name, category, id);
            // Unboxes id, so a null id here throws NullPointerException.
            j = id;
        }
        session.logActivity(user, existing == null ? "pelanggan_tambah" : "pelanggan_ubah", (existing == null ? "Tambah" : "Ubah") + " pelanggan " + name);
        return j;
    }
}
