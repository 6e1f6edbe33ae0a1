/*
 * Inserts a new customer or updates an existing one, then writes an activity log entry; a null
 * existing row selects the insert. Phone, address and note come from ApiRouter.valueOrExisting
 * over the form and the existing row. invoke returns the saved customer id.
 */
package app.routes;

import kotlin.jvm.functions.Function0;
import kotlinx.serialization.json.JsonObject;
import java.util.Map;

/**
 * All inputs are captured at construction and read once by invoke.
 */
public final class CustomerSaveTask implements Function0 {
    public final Map existing;
    public final ApiRouter router;
    public final String name;
    public final String category;
    public final Long id;
    public final CurrentUser user;
    public final JsonObject form;

    public CustomerSaveTask(Map existing, ApiRouter router, String name, String category, Long id, CurrentUser user, JsonObject form) {
        this.existing = existing;
        this.router = router;
        this.name = name;
        this.category = category;
        this.id = id;
        this.user = user;
        this.form = form;
    }

    @Override
    public final Object invoke() {
        long customerId;
        // Here id is not read: the row starts with active=1 and created_at from currentTime, and
        // the key returned by insert becomes the result.
        if (existing == null) {
            customerId = ((AppDatabase) router.primary).database.insert("INSERT INTO customers(name, category, phone, address, note, active, created_at) VALUES(?,?,?,?,?,1,?)", name, category, ApiRouter.valueOrExisting(form, existing, "phone"), ApiRouter.valueOrExisting(form, existing, "address"), ApiRouter.valueOrExisting(form, existing, "note"), ((AppDatabase) router.primary).currentTime());
        } else {
            ((AppDatabase) router.primary).database.executeSql("UPDATE customers SET name=?, category=?, phone=?, address=?, note=? WHERE id=?", name, category, ApiRouter.valueOrExisting(form, existing, "phone"), ApiRouter.valueOrExisting(form, existing, "address"), ApiRouter.valueOrExisting(form, existing, "note"), id);
            ((AppDatabase) router.primary).database.executeSql("UPDATE sales SET customer_name=?, customer_category=? WHERE customer_id=?", name, category, id);
            // The second update rewrites the customer name and category copied onto that
            // customer's sales so they match the new values. Unboxing id here throws
            // NullPointerException if an existing row is paired with a null id.
            customerId = id;
        }
        // The action code and the message prefix ("Tambah" for add, "Ubah" for change) both follow
        // the insert-or-update choice.
        router.logActivity(user, existing == null ? "pelanggan_tambah" : "pelanggan_ubah", (existing == null ? "Tambah" : "Ubah") + " pelanggan " + name);
        return customerId;
    }
}
