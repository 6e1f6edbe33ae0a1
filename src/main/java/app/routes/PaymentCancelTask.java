/*
 * Cancels a recorded payment and logs it: kind 0 handles payable payments against purchases, and
 * every other kind handles receivable payments against sales. Each branch loads the payment,
 * deletes it, then reverses its amount on the parent record only if that record has status 'done'.
 * Receivable payments made by deposit also remove their matching deposit entry.
 */
package app.routes;

import app.core.ApiErrors;
import app.core.CurrencyFormat;
import app.core.DbMapUtils;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import java.util.Map;

public final class PaymentCancelTask implements Function0 {
    /**
     * 0 selects the payable branch; any other value falls to default.
     */
    public final int kind;
    public final ApiRouter router;
    public final long paymentId;
    public final CurrentUser user;

    public PaymentCancelTask(ApiRouter router, long paymentId, CurrentUser user, int kind) {
        this.kind = kind;
        this.router = router;
        this.paymentId = paymentId;
        this.user = user;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                // The payment is read before deletion because its amount and purchase_id are
                // needed afterwards.
                Map payablePayment = DbMapUtils.queryRow(((AppDatabase) router.primary).database, "SELECT * FROM payable_payments WHERE id=?", paymentId);
                if (payablePayment == null) {
                    ApiErrors.throwNotFound("Pembayaran tidak ditemukan");
                    throw null;
                } else {
                    ((AppDatabase) router.primary).database.executeSql("DELETE FROM payable_payments WHERE id=?", paymentId);
                    ((AppDatabase) router.primary).database.executeSql("UPDATE purchases SET paid_amount=paid_amount-?, balance_due=balance_due+? WHERE id=? AND status='done'", Long.valueOf(DbMapUtils.getLong("amount", payablePayment)), Long.valueOf(DbMapUtils.getLong("amount", payablePayment)), Long.valueOf(DbMapUtils.getLong("purchase_id", payablePayment)));
                    // The preceding update moves the amount back: for example, paid 300 and due
                    // 200, cancelling 100 gives paid 200 and due 300. Purchases not in 'done' are
                    // left unchanged.
                    router.logActivity(user, "hutang_bayar_batal", "Batalkan pembayaran hutang " + CurrencyFormat.formatRupiah(DbMapUtils.getLong("amount", payablePayment)));
                    return Unit.INSTANCE;
                }
            default:
                // Read first for the same reason: the amount, sale_id and method are used after
                // the delete.
                Map receivablePayment = DbMapUtils.queryRow(((AppDatabase) router.primary).database, "SELECT * FROM receivable_payments WHERE id=?", paymentId);
                if (receivablePayment == null) {
                    ApiErrors.throwNotFound("Pembayaran tidak ditemukan");
                    throw null;
                } else {
                    ((AppDatabase) router.primary).database.executeSql("DELETE FROM receivable_payments WHERE id=?", paymentId);
                    // Deposit-paid receivables also delete the 'receivable' deposit rows for the
                    // same sale whose note ends with "(#" plus the payment id and ")". For
                    // example, payment 42 matches notes ending "(#42)".
                    if (Intrinsics.areEqual(DbMapUtils.getString("method", receivablePayment), "deposit")) {
                        ((AppDatabase) router.primary).database.executeSql("DELETE FROM customer_deposits WHERE type='receivable' AND sale_id=? AND note LIKE ?", DbMapUtils.getLong("sale_id", receivablePayment), "%(#" + paymentId + ")");
                    }
                    ((AppDatabase) router.primary).database.executeSql("UPDATE sales SET paid_amount=paid_amount-?, balance_due=balance_due+? WHERE id=? AND status='done'", Long.valueOf(DbMapUtils.getLong("amount", receivablePayment)), Long.valueOf(DbMapUtils.getLong("amount", receivablePayment)), Long.valueOf(DbMapUtils.getLong("sale_id", receivablePayment)));
                    // The sale number is read after the balances are restored on a 'done' sale. If
                    // the sale is gone, the message contains "null".
                    Map sale = DbMapUtils.queryRow(((AppDatabase) router.primary).database, "SELECT no FROM sales WHERE id=?", Long.valueOf(DbMapUtils.getLong("sale_id", receivablePayment)));
                    router.logActivity(user, "piutang_bayar_batal", "Batalkan pembayaran piutang " + (sale != null ? DbMapUtils.getString("no", sale) : null) + " " + CurrencyFormat.formatRupiah(DbMapUtils.getLong("amount", receivablePayment)));
                    return Unit.INSTANCE;
                }
        }
    }
}
