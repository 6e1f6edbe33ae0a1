/*
 * Records a deposit movement for one customer, either a top-up or a withdrawal, and logs it.
 * invoke first requires the customer row, then for withdrawals checks the current balance. It
 * inserts a customer_deposits row storing the amount as positive for "topup" and negative
 * otherwise, with the date both formatted and as raw epoch millis.
 */
package app.routes;

import app.core.AccountingQueries;
import app.core.ApiErrors;
import app.core.CurrencyFormat;
import app.core.DbMapUtils;
import app.core.JsonAccess;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlinx.serialization.json.JsonObject;
import java.util.Map;

public final class DepositTask implements Function0 {
    public final ApiRouter router;
    public final long customerId;
    public final String type;
    public final long amount;
    public final long date;
    public final String method;
    public final JsonObject form;
    public final CurrentUser user;

    public DepositTask(ApiRouter router, long customerId, String type, long amount, long date, String method, JsonObject form, CurrentUser user) {
        this.router = router;
        this.customerId = customerId;
        this.type = type;
        this.amount = amount;
        this.date = date;
        this.method = method;
        this.form = form;
        this.user = user;
    }

    @Override
    public final Object invoke() {
        // The row proves the customer exists and also supplies the name used in the log message.
        Map row = DbMapUtils.queryRow(((AppDatabase) router.primary).database, "SELECT * FROM customers WHERE id=?", customerId);
        if (row == null) {
            ApiErrors.throwNotFound("Pelanggan tidak ditemukan");
            throw null;
        }
        // Only the exact type "withdraw" is balance-checked, and the test is strictly greater, so
        // withdrawing exactly the balance passes. For example, a balance of 50000 with a
        // withdrawal of 70000 fails, and depositBalance is queried again to show 50000 in the
        // message.
        if (type.equals("withdraw") && amount > router.depositBalance(customerId)) {
            ConfigUtils.failWithMessage("Saldo deposit tidak cukup (", CurrencyFormat.formatRupiah(router.depositBalance(customerId)), ")");
            throw null;
        }
        ((AppDatabase) router.primary).database.insert("INSERT INTO customer_deposits(customer_id, date, created_at, type, amount, method, note, user_name) VALUES(?,?,?,?,?,?,?,?)", customerId, DateUtils.formatEpochMillis(date), date, type, type.equals("topup") ? amount : -amount, method, JsonAccess.getTrimmedString(form, "note"), user.name);
        // The log shows the unsigned amount, the method label from AccountingQueries and the
        // customer name, with code deposit_isi for a top-up and deposit_tarik otherwise.
        router.logActivity(user, type.equals("topup") ? "deposit_isi" : "deposit_tarik", (type.equals("topup") ? "Isi" : "Tarik") + " deposit " + DbMapUtils.getString("name", row) + " " + CurrencyFormat.formatRupiah(amount) + " (" + AccountingQueries.paymentTypeLabel(method) + ")");
        return Unit.INSTANCE;
    }
}
