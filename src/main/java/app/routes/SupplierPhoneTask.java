/*
 * Sets one supplier's phone to the given value and logs the change, taking the supplier name from
 * the preloaded map; invoke returns Unit.
 */
package app.routes;

import app.core.DbMapUtils;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import java.util.Map;

public final class SupplierPhoneTask implements Function0 {
    public final ApiRouter router;
    public final String phone;
    public final long supplierId;
    public final CurrentUser user;
    public final Map supplier;

    public SupplierPhoneTask(ApiRouter router, String phone, long supplierId, CurrentUser user, Map supplier) {
        this.router = router;
        this.phone = phone;
        this.supplierId = supplierId;
        this.user = user;
        this.supplier = supplier;
    }

    @Override
    public final Object invoke() {
        ((AppDatabase) router.primary).database.executeSql("UPDATE suppliers SET phone=? WHERE id=?", phone, Long.valueOf(supplierId));
        // The name comes from the map captured before the update, not from the database.
        router.logActivity(user, "supplier_ubah", "Ubah HP supplier " + DbMapUtils.getString("name", supplier));
        return Unit.INSTANCE;
    }
}
