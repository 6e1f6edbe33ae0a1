/*
 * Provides database helpers for a store's bookkeeping: logging a shipping cost as an expense,
 * applying a stock change together with a move record, labelling payment types, and issuing dated
 * sequential document numbers. Each write goes through store.database with positional parameters.
 * Each row stores one epoch-millisecond value twice, once formatted by DateUtils and once raw. The
 * methods are independent, and none relies on another being called first.
 */
package app.core;

import java.time.format.DateTimeFormatter;
import java.util.Map;

import app.actions.DatabaseHelper;
import app.routes.DateUtils;
import app.routes.AppDatabase;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public abstract class AccountingQueries {
   /**
    * Does nothing when amount is zero or negative. Otherwise it resolves a category in three
    * steps: the lowest-id system category, then one named "Ongkos Kirim", and only if both are
    * missing, a newly inserted system category. The expense row then stores both the category id
    * and its name.
    */
   public static final void recordShippingExpense(AppDatabase store, long amount, String source, long refId, String note, String cashier, long date, boolean isDemo) {
      Intrinsics.checkNotNullParameter(store, "<this>");
      Intrinsics.checkNotNullParameter(note, "note");
      if (amount > 0L) {
         Map<String, Object> category = DbMapUtils.queryRow(store.database, "SELECT id, name FROM expense_categories WHERE system=1 ORDER BY id LIMIT 1");
         if (category == null) {
            category = DbMapUtils.queryRow(store.database, "SELECT id, name FROM expense_categories WHERE name=?", "Ongkos Kirim");
         }

         Pair<Long, String> categoryPair;
         if (category != null) {
            Long categoryId = DbMapUtils.getLong("id", category);
            String categoryName = DbMapUtils.getString("name", category);
            // A matching row with a null name still gets the fallback name written into the
            // expense.
            if (categoryName == null) {
               categoryName = "Ongkos Kirim";
            }

            categoryPair = new Pair<>(categoryId, categoryName);
         } else {
            DatabaseHelper database = store.database;
            // The new category is placed after all others: with sort values 1 to 3 it gets 4, and
            // on an empty table COALESCE yields 0+1=1. The value insert returns is used as the
            // category id.
            categoryPair = new Pair<>(database.insert("INSERT INTO expense_categories(name, sort, system) VALUES(?,?,1)", "Ongkos Kirim", DbMapUtils.queryLong(database, "SELECT COALESCE(MAX(sort),0)+1 FROM expense_categories")), "Ongkos Kirim");
         }

         DatabaseHelper database = store.database;
         String sql = "INSERT INTO expenses(date, created_at, category_id, category_name, amount, note, source, ref_id, user_name, is_demo) VALUES(?,?,?,?,?,?,?,?,?,?)";
         // date is stored as a formatted string and as raw millis in created_at, and isDemo
         // becomes 1 or 0 for the integer column.
         Object[] values = new Object[]{DateUtils.formatEpochMillis(date), date, categoryPair.getFirst(), categoryPair.getSecond(), amount, note, source, refId, cashier, isDemo ? 1 : 0};
         database.insert(sql, values);
      }

   }

   /**
    * Maps the four known payment codes to display labels; an unknown code passes through
    * unchanged, and null becomes an empty string.
    */
   public static final String paymentTypeLabel(String type) {
      if (type != null) {
         switch(type) {
         case "credit":
            return "Kredit";
         case "cash":
            return "Tunai";
         case "transfer":
            return "Transfer";
         case "deposit":
            return "Deposit";
         default:
            break;
         }
      }

      return type == null ? "" : type;
   }

   /**
    * Applies a signed quantity change, so stock 10 with qty -3 gives 7, and no lower bound is
    * checked. The product row is updated first, then a stock_moves row records the same qty and
    * the resulting stock.
    */
   public static final void recordStockMove(AppDatabase store, long productId, long qty, String type, double unitCost, String ref, String userName, long createdAt, boolean isDemo) {
      Intrinsics.checkNotNullParameter(store, "<this>");
      Map<String, Object> product = DbMapUtils.queryRow(store.database, "SELECT stock FROM products WHERE id=?", productId);
      if (product == null) {
         // A missing product ends the call here, before any row is changed.
         ApiErrors.throwNotFound("Barang tidak ditemukan");
         throw null;
      }
      long newStock = DbMapUtils.getLong("stock", product) + qty;
      store.database.executeSql("UPDATE products SET stock=?, updated_at=? WHERE id=?", newStock, createdAt, productId);
      store.database.insert("INSERT INTO stock_moves(product_id, date, created_at, type, qty, stock_after, unit_cost, ref, user_name, is_demo) VALUES(?,?,?,?,?,?,?,?,?,?)", productId, DateUtils.formatEpochMillis(createdAt), createdAt, type, qty, newStock, unitCost, ref, userName, isDemo ? 1 : 0);
   }

   /**
    * Builds numbers of the form prefix-yyMMdd-NNNN, with the sequence starting again at 0001 for
    * each local day.
    */
   public static final String nextDocumentNumber(AppDatabase store, String prefix, String tableName, long nowMillis) {
      Intrinsics.checkNotNullParameter(store, "<this>");
      String dateStamp = DateUtils.epochMillisToLocalDateTime(nowMillis).format(DateTimeFormatter.ofPattern("yyMMdd"));
      Intrinsics.checkNotNullExpressionValue(dateStamp, "format(...)");
      String stamp = prefix + "-" + dateStamp + "-";
      // Takes the greatest existing number carrying today's stamp; the zero padding to four digits
      // makes text order match numeric order for four-digit sequences.
      Map<String, Object> row = DbMapUtils.queryRow(store.database, "SELECT no FROM " + tableName + " WHERE no LIKE ? ORDER BY no DESC LIMIT 1", stamp + "%");
      int lastSeq = 0;
      String lastNo = row == null ? null : DbMapUtils.getString("no", row);
      if (lastNo != null) {
         // Parses the text after the stamp; if it is not an integer, the sequence counts from 0,
         // so the next number ends in 0001.
         String suffix = lastNo.substring(stamp.length());
         Intrinsics.checkNotNullExpressionValue(suffix, "substring(...)");
         Integer parsedSeq = StringsKt.toIntOrNull(suffix);
         lastSeq = parsedSeq != null ? parsedSeq : 0;
      }
      // If the greatest match ends in -0007, the result ends in -0008; with no match, it ends in
      // -0001.
      return stamp + String.format("%04d", lastSeq + 1);
   }
}
