/*
 * Records payments against unpaid purchases owed to a supplier, or unpaid sales owed by a
 * customer, as a deferred action whose invoke runs one of two flows chosen by which constructor
 * built it. Each flow loads the open documents (one by id, or all of a party's, oldest first),
 * sums their balance_due, checks the amount against that sum, then spreads the amount over the
 * rows in order. For each row it inserts a payment record and lowers the document's balance.
 * Receivable payments made from a deposit also write a negative customer_deposits entry for each
 * sale. Both flows return the amount, the per-document payments and the total still outstanding.
 */
package app.routes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function0;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import app.core.AccountingQueries;
import app.core.ApiErrors;
import app.core.CurrencyFormat;
import app.core.DbMapUtils;
import app.core.JsonAccess;
import kotlinx.serialization.json.JsonObject;

public final class SettlementAction implements Function0 {
   // mode 0 = bayar hutang ke supplier, mode 1 = terima bayar piutang dari customer
   public final int mode;

   /**
    * When non-null, only this one purchase or sale is settled; when null, every open document of
    * partyId is settled.
    */
   public final Long id;
   public final ApiRouter router;
   public final Long partyId;
   public final long amount;
   public final long timestamp;
   public final String method;
   public final JsonObject params;
   public final CurrentUser user;
   public final boolean demo;

   /**
    * Builds a supplier payable payment (mode 0); told apart from the other constructor only by
    * timestamp coming before method in the parameter list.
    */
   public SettlementAction(Long id, ApiRouter router, Long partyId, long amount, long timestamp,
         String method, JsonObject params, CurrentUser user, boolean isDemo) {
      this.mode = 0;
      this.id = id;
      this.router = router;
      this.partyId = partyId;
      this.amount = amount;
      this.timestamp = timestamp;
      this.method = method;
      this.params = params;
      this.user = user;
      this.demo = isDemo;
   }

   /**
    * Builds a customer receivable payment (mode 1), with method placed before timestamp.
    */
   public SettlementAction(Long id, ApiRouter router, Long partyId, long amount, String method,
         long timestamp, JsonObject params, CurrentUser user, boolean isDemo) {
      this.mode = 1;
      this.id = id;
      this.router = router;
      this.partyId = partyId;
      this.amount = amount;
      this.method = method;
      this.timestamp = timestamp;
      this.params = params;
      this.user = user;
      this.demo = isDemo;
   }

   @Override
   public Object invoke() {
      // Any mode other than 0 falls through to the receivable flow.
      switch (mode) {
         case 0:
            return payPayables(this.params);
         default:
            return receiveReceivables(this.params);
      }
   }

   private Object payPayables(final JsonObject params) {
      ApiRouter router = this.router;
      final long amount = this.amount;
      Long id = this.id;
      Long supplierId = this.partyId;
      long timestamp = this.timestamp;
      String method = this.method;
      CurrentUser user = this.user;
      boolean isDemo = this.demo;

      // The supplier query orders by date, created_at and id, so the oldest debt is paid first.
      ArrayList rows = id != null
            ? ((AppDatabase) router.primary).database.query("SELECT * FROM purchases WHERE id=? AND status='done' AND balance_due>0", id)
            : ((AppDatabase) router.primary).database.query("SELECT * FROM purchases WHERE supplier_id=? AND status='done' AND balance_due>0 ORDER BY date, created_at, id", supplierId);

      // Total outstanding is summed before the empty check; it is zero when no rows match.
      long totalDebt = 0L;
      Iterator sumIterator = rows.iterator();

      while (sumIterator.hasNext()) {
         Map purchase = (Map) sumIterator.next();
         totalDebt += DbMapUtils.getLong("balance_due", purchase);
      }

      if (rows.isEmpty()) {
         ApiErrors.throwBadRequest("Tidak ada hutang yang belum dibayar");
      }

      // Overpayment is rejected against the sum of all selected rows, so a payment can never leave
      // a negative balance.
      if (amount > totalDebt) {
         ConfigUtils.failWithMessage("Jumlah bayar melebihi sisa hutang (", CurrencyFormat.formatRupiah(totalDebt), ")");
      }

      ArrayList payments = new ArrayList();
      Iterator payIterator = rows.iterator();
      long remaining = amount;

      while (payIterator.hasNext()) {
         Map purchase = (Map) payIterator.next();
         // Stops once the amount is used up, so later rows get no zero-amount payment records.
         if (remaining <= 0L) {
            break;
         }

         long due = DbMapUtils.getLong("balance_due", purchase);
         // Pays the smaller of what is left and this row's due. For example, 150 over dues 100 and
         // 80 pays 100 and then 50, leaving balances 0 and 30.
         long pay = remaining < due ? remaining : due;
         long paymentId = ((AppDatabase) router.primary).database.insert(
               "INSERT INTO payable_payments(purchase_id, supplier_id, date, created_at, amount, method, note, user_name, is_demo) VALUES(?,?,?,?,?,?,?,?,?)",
               DbMapUtils.getLong("id", purchase),
               purchase.get("supplier_id"),
               DateUtils.formatEpochMillis(timestamp),
               timestamp,
               pay,
               method,
               JsonAccess.getTrimmedString(params, "note"),
               user.name,
               isDemo ? 1 : 0
         );

         ((AppDatabase) router.primary).database.executeSql(
               "UPDATE purchases SET paid_amount=paid_amount+?, balance_due=balance_due-? WHERE id=?",
               pay,
               pay,
               DbMapUtils.getLong("id", purchase)
         );

         // balance is computed from the row as read before the UPDATE, minus pay, so it equals the
         // new balance_due.
         payments.add(MapsKt.mapOf(
               new Pair("id", paymentId),
               new Pair("purchase_id", DbMapUtils.getLong("id", purchase)),
               new Pair("no", DbMapUtils.getString("no", purchase)),
               new Pair("amount", pay),
               new Pair("balance", DbMapUtils.getLong("balance_due", purchase) - pay)
         ));

         remaining -= pay;
      }

      // Demo payments are still stored, flagged by is_demo, but no activity is logged. The
      // supplier name comes from the first row.
      if (!isDemo) {
         Map firstPurchase = (Map) CollectionsKt.first(rows);
         router.logActivity(user, "hutang_bayar",
               "Bayar hutang " + DbMapUtils.getString("supplier_name", firstPurchase) + " " + CurrencyFormat.formatRupiah(amount));
      }

      // remaining is the total outstanding minus the amount paid; in the example above it is 180 -
      // 150 = 30.
      return MapsKt.mapOf(
            new Pair("ok", true),
            new Pair("amount", amount),
            new Pair("payments", payments),
            new Pair("remaining", totalDebt - amount)
      );
   }

   private Object receiveReceivables(final JsonObject params) {
      ApiRouter router = this.router;
      long amount = this.amount;
      Long id = this.id;
      Long customerId = this.partyId;
      long timestamp = this.timestamp;
      final String method = this.method;
      CurrentUser user = this.user;
      boolean isDemo = this.demo;

      // Same selection rule as for purchases: one sale by id, or all of the customer's open sales,
      // oldest first.
      ArrayList rows = id != null
            ? ((AppDatabase) router.primary).database.query("SELECT * FROM sales WHERE id=? AND status='done' AND balance_due>0", id)
            : ((AppDatabase) router.primary).database.query("SELECT * FROM sales WHERE customer_id=? AND status='done' AND balance_due>0 ORDER BY date, created_at, id", customerId);

      long totalReceivable = 0L;
      Iterator sumIterator = rows.iterator();

      while (sumIterator.hasNext()) {
         Map sale = (Map) sumIterator.next();
         totalReceivable += DbMapUtils.getLong("balance_due", sale);
      }

      if (rows.isEmpty()) {
         ApiErrors.throwBadRequest("Tidak ada piutang yang belum dibayar");
      }

      if (amount > totalReceivable) {
         ConfigUtils.failWithMessage("Jumlah bayar melebihi sisa piutang (", CurrencyFormat.formatRupiah(totalReceivable), ")");
      }

      // method must be non-null here. For deposit payments, the customer comes from the first
      // sale; when selecting by customer, all rows share that customer. A sale with no customer
      // (id 0 or less) cannot use a deposit.
      final long depositCustomerId;
      if (method.equals("deposit")) {
         Map firstRow = (Map) CollectionsKt.first(rows);
         long saleCustomerId = DbMapUtils.getLong("customer_id", firstRow);
         depositCustomerId = saleCustomerId > 0L ? saleCustomerId : 0L;
         if (depositCustomerId <= 0L) {
            ApiErrors.throwBadRequest("Nota tanpa pelanggan tidak bisa dibayar dari deposit");
         }
      } else {
         depositCustomerId = 0L;
      }

      // The deposit balance is checked once against the whole amount before any row is written,
      // and is fetched again only to format the message.
      if (method.equals("deposit") && amount > router.depositBalance(depositCustomerId)) {
         ConfigUtils.failWithMessage("Saldo deposit tidak cukup (", CurrencyFormat.formatRupiah(router.depositBalance(depositCustomerId)), ")");
      }

      ArrayList payments = new ArrayList();
      Iterator payIterator = rows.iterator();
      long remaining = amount;

      while (payIterator.hasNext()) {
         Map sale = (Map) payIterator.next();
         if (remaining <= 0L) {
            break;
         }

         long due = DbMapUtils.getLong("balance_due", sale);
         long pay = remaining < due ? remaining : due;
         // Every payment record in one call shares the same timestamp, method, note and user.
         long paymentId = ((AppDatabase) router.primary).database.insert(
               "INSERT INTO receivable_payments(sale_id, customer_id, date, created_at, amount, method, note, user_name, is_demo) VALUES(?,?,?,?,?,?,?,?,?)",
               DbMapUtils.getLong("id", sale),
               sale.get("customer_id"),
               DateUtils.formatEpochMillis(timestamp),
               timestamp,
               pay,
               method,
               JsonAccess.getTrimmedString(params, "note"),
               user.name,
               isDemo ? 1 : 0
         );

         AppDatabase app = (AppDatabase) router.primary;
         app.database.executeSql(
               "UPDATE sales SET paid_amount=paid_amount+?, balance_due=balance_due-? WHERE id=?",
               pay,
               pay,
               DbMapUtils.getLong("id", sale)
         );

         // Each sale gets its own deposit entry with a negative amount, so the deposit ledger
         // drops by exactly the total paid. The note links the sale number and the new payment id.
         if (method.equals("deposit")) {
            app.database.insert(
                  "INSERT INTO customer_deposits(customer_id, date, created_at, type, amount, method, sale_id, note, user_name, is_demo) VALUES(?,?,?,?,?,?,?,?,?,?)",
                  depositCustomerId,
                  DateUtils.formatEpochMillis(timestamp),
                  timestamp,
                  "receivable",
                  -pay,
                  null,
                  DbMapUtils.getLong("id", sale),
                  "Bayar piutang " + DbMapUtils.getString("no", sale) + " (#" + paymentId + ")",
                  user.name,
                  isDemo ? 1 : 0
            );
         }

         payments.add(MapsKt.mapOf(
               new Pair("id", paymentId),
               new Pair("sale_id", DbMapUtils.getLong("id", sale)),
               new Pair("no", DbMapUtils.getString("no", sale)),
               new Pair("amount", pay),
               new Pair("balance", DbMapUtils.getLong("balance_due", sale) - pay)
         ));

         remaining -= pay;
      }

      // The log uses the first sale's customer name, or Umum when the name is null.
      Map firstSale = (Map) CollectionsKt.first(rows);
      String customerName = DbMapUtils.getString("customer_name", firstSale);
      if (customerName == null) {
         customerName = "Umum";
      }

      // paymentTypeLabel turns the method code into the label shown in the activity text.
      if (!isDemo) {
         router.logActivity(user, "piutang_bayar",
               "Terima pembayaran piutang " + customerName + " " + CurrencyFormat.formatRupiah(amount) + " (" + AccountingQueries.paymentTypeLabel(method) + ")");
      }

      return MapsKt.mapOf(
            new Pair("ok", true),
            new Pair("amount", amount),
            new Pair("payments", payments),
            new Pair("remaining", totalReceivable - amount)
      );
   }
}
