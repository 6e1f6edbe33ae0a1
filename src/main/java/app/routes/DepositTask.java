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

/**
 * Records a deposit movement for one customer: a top-up or a withdrawal.
 */
public final class DepositTask implements Function0 {
    public final ApiRouter session;
    public final long customerId;
    public final String type;
    public final long amount;
    public final long date;
    public final String method;
    public final JsonObject form;
    public final CurrentUser user;

    public DepositTask(ApiRouter router, long customerId, String type, long amount, long date, String method, JsonObject jsonObject, CurrentUser user) {
        this.session = router;
        this.customerId = customerId;
        this.type = type;
        this.amount = amount;
        this.date = date;
        this.method = method;
        this.form = jsonObject;
        this.user = user;
    }

    @Override
    public final Object invoke() {
        Map queryRow;
        Map row = DbMapUtils.queryRow(((AppDatabase) session.primary).database, "SELECT * FROM customers WHERE id=?", customerId);
        if (row == null) {
            ApiErrors.throwNotFound("Pelanggan tidak ditemukan");
            // Reached only if the call above returns; throw null then raises NullPointerException,
            // so execution never goes past a missing customer.
            throw null;
        }
        // Only "withdraw" is checked against the current balance, which is queried again for the
        // message. Any other type skips this check.
        if (type.equals("withdraw") && amount > session.depositBalance(customerId)) {
            ConfigUtils.failWithMessage("Saldo deposit tidak cukup (", CurrencyFormat.formatRupiah(session.depositBalance(customerId)), ")");
            throw null;
        }
        // Amount is stored signed: "topup" keeps it positive and any other type negates it, e.g.
        // withdraw 50000 stores -50000. The date is stored both formatted and as raw epoch millis.
        queryRow = row;
        ((AppDatabase) session.primary).database.insert("INSERT INTO customer_deposits(customer_id, date, created_at, type, amount, method, note, user_name) VALUES(?,?,?,?,?,?,?,?)", customerId, DateUtils.formatEpochMillis(date), date, type, type.equals("topup") ? amount : -amount, method, JsonAccess.getTrimmedString(form, "note"), user.name);
        session.logActivity(user, type.equals("topup") ? "deposit_isi" : "deposit_tarik", (type.equals("topup") ? "Isi" : "Tarik") + " deposit " + DbMapUtils.getString("name", queryRow) + " " + CurrencyFormat.formatRupiah(amount) + " (" + AccountingQueries.paymentTypeLabel(method) + ")");
        return Unit.INSTANCE;
    }
}
