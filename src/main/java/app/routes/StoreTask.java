/*
 * Runs one of six store operations as a deferred Function0 call, chosen by kind. Kind 0 sets a
 * user's password, 1 deactivates a list of products, 2 renames a category, 3 applies a JSON patch
 * to a product, and 4 voids a purchase. Kind 5, or any other unmatched kind, voids a sale. The
 * generic target, value, user and id fields mean different things per kind, and each branch casts
 * them to the types it needs. Both void branches reverse stock through
 * AccountingQueries.recordStockMove, delete linked payments and shipping expenses, mark the record
 * void, and return the id of the activity_log row they insert.
 */
package app.routes;

import app.actions.DatabaseHelper;
import kotlin.Unit;
import app.core.AccountingQueries;
import app.core.ApiErrors;
import app.core.CurrencyFormat;
import app.core.DbMapUtils;
import app.core.JsonAccess;
import kotlin.jvm.functions.Function0;
import kotlinx.serialization.json.JsonObject;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class StoreTask implements Function0 {
    public final int kind;
    public final Object target;
    public final long id;
    public final Object user;
    public final Object value;

    /**
     * Creates a sale-void task; kind 5 is handled by the default branch.
     */
    public StoreTask(DemoDataLoader salesDemoSeeder, long id, CurrentUser user, String reason) {
        kind = 5;
        target = salesDemoSeeder;
        this.id = id;
        value = reason;
        this.user = user;
    }

    /**
     * Creates a purchase-void task, which is kind 4.
     */
    public StoreTask(PurchaseService purchaseService, long id, String reason, CurrentUser user) {
        kind = 4;
        target = purchaseService;
        this.id = id;
        value = reason;
        this.user = user;
    }

    /**
     * In this constructor the ProductContext goes into user, which is where kind 3 reads it; the
     * types of target and value depend on the kind.
     */
    public StoreTask(Object target, Object value, ProductContext productService, long id, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
        user = productService;
        this.id = id;
    }

    /**
     * For kind 0, target is the SetupService, value the new password, id the user id, and user the
     * CurrentUser.
     */
    public StoreTask(Object target, String value, long id, Object user, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
        this.id = id;
        this.user = user;
    }

    @Override
    public final Object invoke()
    {
        // This starts at 0 so that an explicit active=false in a kind 3 patch leaves the value at
        // 0.
        long active = 0L;
        Object result = null;
        Object user = this.user;
        Object value = this.value;
        long id = this.id;
        Object target = this.target;
        switch(this.kind)
        {
        default: 
            DemoDataLoader salesService = (DemoDataLoader)target;
            Map sale = DbMapUtils.queryRow(salesService.getApp().database, "SELECT * FROM sales WHERE id=?", new Object[] {
                    Long.valueOf(id)
                });
            // A missing sale or one whose status is already void is rejected through ApiErrors
            // before anything is changed.
            if(sale == null)
                ApiErrors.throwNotFound("Transaksi tidak ditemukan");
            if(Intrinsics.areEqual(DbMapUtils.getString("status", sale), "void"))
                ApiErrors.throwBadRequest("Transaksi sudah dibatalkan");
            String saleNo = DbMapUtils.getString("no", sale);
            AppDatabase salesDb = salesService.getApp();
            long saleNow = salesDb.currentTime();
            int saleDemo;
            // The stock moves and the deposit refund inherit the sale's demo flag.
            if(DbMapUtils.getLong("is_demo", sale) == 1L)
                saleDemo = 1;
            else
                saleDemo = 0;
            DatabaseHelper saleDb = salesDb.database;
            Iterator saleItems = saleDb.query("SELECT * FROM sale_items WHERE sale_id=?", new Object[] {
                    Long.valueOf(id)
                }).iterator();
            do
            {
                if(!saleItems.hasNext())
                    break;
                Map saleItem = (Map)saleItems.next();
                Object productArgs[] = new Object[1];
                long productId = DbMapUtils.getLong("product_id", saleItem);
                productArgs[0] = Long.valueOf(productId);
                // Items whose product row no longer exists are skipped. The rest return their qty
                // to stock at the item's recorded unit_cost, with the sale number as reference.
                if(DbMapUtils.queryRow(saleDb, "SELECT id FROM products WHERE id=?", productArgs) != null)
                    AccountingQueries.recordStockMove(salesService.getApp(), productId, DbMapUtils.getLong("qty", saleItem), "void_sale", DbMapUtils.getDouble("unit_cost", saleItem), saleNo, ((CurrentUser)user).name, saleNow, saleDemo != 0);
            } while(true);
            // Deposit usage of the sale is summed and negated; a positive result is given back as a "void" deposit entry.
            long refund = -DbMapUtils.queryLong(saleDb, "SELECT COALESCE(SUM(amount),0) FROM customer_deposits WHERE sale_id=? AND type IN ('sale','receivable')", new Object[] {
                    Long.valueOf(id)
                });
            // Example: usage rows summing to -20000 give a refund of 20000, written as one void
            // deposit row for the sale's customer; a sum of 0 adds nothing.
            if(refund > 0L)
                saleDb.insert("INSERT INTO customer_deposits(customer_id, date, created_at, type, amount, sale_id, note, user_name, is_demo) VALUES(?,?,?,?,?,?,?,?,?)", new Object[] {
                        Long.valueOf(DbMapUtils.getLong("customer_id", sale)), DateUtils.formatEpochMillis(saleNow), Long.valueOf(saleNow), "void", Long.valueOf(refund), Long.valueOf(id), (new StringBuilder("Batal ")).append(saleNo).append(" \u2014 deposit dikembalikan").toString(), ((CurrentUser)user).name, Integer.valueOf(saleDemo)
                    });
            // Receivable payments are summed before they are deleted. Swapping the two steps would
            // make the sum 0 and leave paid_amount unchanged.
            long receivablePaid = DbMapUtils.queryLong(saleDb, "SELECT COALESCE(SUM(amount),0) FROM receivable_payments WHERE sale_id=?", new Object[] {
                    Long.valueOf(id)
                });
            saleDb.executeSql("DELETE FROM receivable_payments WHERE sale_id=?", new Object[] {
                    Long.valueOf(id)
                });
            long saleTotal = DbMapUtils.getLong("grand_total", sale);
            saleDb.executeSql("DELETE FROM expenses WHERE source='sale_shipping' AND ref_id=?", new Object[] {
                    Long.valueOf(id)
                });
            String saleReason = (String)value;
            // paid_amount drops by the deleted receivable payments and balance_due is cleared. For
            // example, paid 150000 with 50000 in receivable payments becomes 100000. The void
            // reason comes from value.
            saleDb.executeSql("UPDATE sales SET status='void', void_reason=?, voided_at=?, voided_by=?, paid_amount=paid_amount-?, balance_due=0 WHERE id=?", new Object[] {
                    saleReason, Long.valueOf(saleNow), ((CurrentUser)user).name, Long.valueOf(receivablePaid), Long.valueOf(id)
                });
            // The result is the new activity_log id. The log detail mentions the cancelled
            // receivable payments only when their sum is above 0.
            result = Long.valueOf(saleDb.insert("INSERT INTO activity_log(created_at, user_id, user_name, action, detail) VALUES(?,?,?,?,?)", new Object[] {
                    Long.valueOf(saleNow), Long.valueOf(((CurrentUser)user).userId), ((CurrentUser)user).name, "penjualan_batal", (new StringBuilder("Batalkan ")).append(saleNo).append(" ").append(CurrencyFormat.formatRupiah(saleTotal)).append(": ").append(saleReason).append(receivablePaid <= 0L ? "" : (new StringBuilder(" (pembayaran piutang ")).append(CurrencyFormat.formatRupiah(receivablePaid)).append(" ikut dibatalkan)").toString()).toString()
                }));
            break;

        case 3:
            // Kind 3: target is the JSON patch, value the product's current row, user the
            // ProductContext, and id the product id. Any field absent from the patch keeps its
            // current value.
            JsonObject patch = (JsonObject)target;
            String code = JsonAccess.getTrimmedString(patch, "code");
            Map current = (Map)value;
            // A missing or blank code falls back to the current code.
            if(code != null)
            {
                String givenCode;
                if(code.length() > 0)
                    givenCode = code;
                else
                    givenCode = null;
                if(givenCode != null)
                    code = givenCode;
                else
                    code = DbMapUtils.getString("code", current);
            } else
            {
                code = DbMapUtils.getString("code", current);
            }
            ProductContext productService = (ProductContext)user;
            // Codes must be unique across all other products, whether active or not, while the
            // barcode check below compares only with other active products.
            Map sameCode = DbMapUtils.queryRow(productService.getApp().database, "SELECT id FROM products WHERE code=? AND id<>?", code, Long.valueOf(id));
            if(sameCode != null)
                ConfigUtils.failWithMessage("Kode ", code, " sudah dipakai barang lain");
            String barcode;
            // A barcode key that is present but blank or null clears the barcode to null; only an
            // absent key keeps the current barcode. A null barcode skips the uniqueness check.
            if(patch.containsKey("barcode"))
            {
                String givenBarcode = JsonAccess.getTrimmedString(patch, "barcode");
                String trimmedBarcode;
                if(givenBarcode != null && givenBarcode.length() > 0)
                    trimmedBarcode = givenBarcode;
                else
                    trimmedBarcode = null;
                barcode = trimmedBarcode;
            } else
            {
                barcode = DbMapUtils.getString("barcode", current);
            }
            if(barcode != null)
            {
                Map sameBarcode = DbMapUtils.queryRow(productService.getApp().database, "SELECT id FROM products WHERE barcode=? AND active=1 AND id<>?", barcode, Long.valueOf(id));
                if(sameBarcode != null)
                    ConfigUtils.failWithMessage("Barcode ", barcode, " sudah dipakai barang lain");
            }
            String givenName = JsonAccess.getTrimmedString(patch, "name");
            String productName;
            if(givenName != null)
            {
                String trimmedName;
                if(givenName.length() > 0)
                    trimmedName = givenName;
                else
                    trimmedName = null;
                if(trimmedName != null)
                    productName = trimmedName;
                else
                    productName = DbMapUtils.getString("name", current);
            } else
            {
                productName = DbMapUtils.getString("name", current);
            }
            Long givenPrice = JsonAccess.getLong(patch, "price");
            long price;
            if(givenPrice != null)
                price = givenPrice.longValue();
            else
                price = DbMapUtils.getLong("price", current);
            // A negative price, whether from the patch or from the stored row, is rejected.
            if(price < 0L)
                ApiErrors.throwBadRequest("Harga tidak boleh minus");
            Object categoryId;
            // The category is re-resolved only when either category key is present; otherwise the
            // stored category_id object is reused as it is.
            if(patch.containsKey("category_id") || patch.containsKey("category"))
                categoryId = productService.resolveCategoryId(patch);
            else
                categoryId = current.get("category_id");
            Boolean bestFlag = JsonAccess.getBoolean(patch, "best");
            long best;
            // best becomes 1 for true and 0 for false.
            if(bestFlag != null)
            {
                long bestValue = 0L;
                if(bestFlag.booleanValue())
                    bestValue = 1L;
                best = bestValue;
            } else
            {
                best = DbMapUtils.getLong("best", current);
            }
            Boolean activeFlag = JsonAccess.getBoolean(patch, "active");
            // true gives 1, false leaves the initial 0, and an absent key keeps the stored flag.
            if(activeFlag != null)
            {
                if(activeFlag.booleanValue())
                    active = 1L;
            } else
            {
                active = DbMapUtils.getLong("active", current);
            }
            DatabaseHelper productDb = productService.getApp().database;
            long updatedAt = productService.getApp().currentTime();
            Object updateArgs[] = new Object[9];
            updateArgs[0] = code;
            updateArgs[1] = barcode;
            updateArgs[2] = productName;
            updateArgs[3] = categoryId;
            updateArgs[4] = Long.valueOf(price);
            updateArgs[5] = Long.valueOf(best);
            updateArgs[6] = Long.valueOf(active);
            updateArgs[7] = Long.valueOf(updatedAt);
            updateArgs[8] = Long.valueOf(id);
            // The result is the Integer returned by executeSql. updated_at comes from the app
            // clock, not from id.
            result = Integer.valueOf(productDb.executeSql("UPDATE products SET code=?, barcode=?, name=?, category_id=?, price=?, best=?, active=?, updated_at=? WHERE id=?", updateArgs));
            break;

        // Kind 4 mirrors the sale void for purchases: target is the PurchaseService, value the
        // reason, and id the purchase id.
        case 4:
            Object purchaseArgs[] = new Object[1];
            PurchaseService purchaseService = (PurchaseService)target;
            DatabaseHelper purchaseDb = purchaseService.app.database;
            purchaseArgs[0] = Long.valueOf(id);
            Map purchase = DbMapUtils.queryRow(purchaseDb, "SELECT * FROM purchases WHERE id=?", purchaseArgs);
            if(purchase == null)
                ApiErrors.throwNotFound("Pembelian tidak ditemukan");
            if(Intrinsics.areEqual(DbMapUtils.getString("status", purchase), "void"))
                ApiErrors.throwBadRequest("Pembelian sudah dibatalkan");
            String purchaseNo = DbMapUtils.getString("no", purchase);
            AppDatabase purchaseContext = purchaseService.app;
            long purchaseNow = purchaseContext.currentTime();
            int purchaseDemo;
            if(DbMapUtils.getLong("is_demo", purchase) == 1L)
                purchaseDemo = 1;
            else
                purchaseDemo = 0;
            DatabaseHelper itemsDb = purchaseContext.database;
            Iterator purchaseItems = itemsDb.query("SELECT * FROM purchase_items WHERE purchase_id=?", new Object[] {
                    Long.valueOf(id)
                }).iterator();
            do
            {
                if(!purchaseItems.hasNext())
                    break;
                Map purchaseItem = (Map)purchaseItems.next();
                Object itemArgs[] = new Object[1];
                long itemProductId = DbMapUtils.getLong("product_id", purchaseItem);
                itemArgs[0] = Long.valueOf(itemProductId);
                // Quantities are negated to take purchased stock back out, and items whose product
                // is gone are skipped. For example, qty 12 records a void_purchase move of -12.
                if(DbMapUtils.queryRow(itemsDb, "SELECT id FROM products WHERE id=?", itemArgs) != null)
                    AccountingQueries.recordStockMove(purchaseService.app, itemProductId, -DbMapUtils.getLong("qty", purchaseItem), "void_purchase", DbMapUtils.getDouble("unit_cost", purchaseItem), purchaseNo, ((CurrentUser)user).name, purchaseNow, purchaseDemo != 0);
            } while(true);
            long purchaseTotal = DbMapUtils.getLong("grand_total", purchase);
            // This sum is taken before the delete below, for the same reason as in the sale void.
            long payablePaid = DbMapUtils.queryLong(itemsDb, "SELECT COALESCE(SUM(amount),0) FROM payable_payments WHERE purchase_id=?", new Object[] {
                    Long.valueOf(id)
                });
            itemsDb.executeSql("DELETE FROM payable_payments WHERE purchase_id=?", new Object[] {
                    Long.valueOf(id)
                });
            itemsDb.executeSql("DELETE FROM expenses WHERE source='purchase_shipping' AND ref_id=?", new Object[] {
                    Long.valueOf(id)
                });
            String purchaseReason = (String)value;
            // paid_amount is reduced by the deleted payable payments and balance_due is set to 0.
            itemsDb.executeSql("UPDATE purchases SET status='void', void_reason=?, voided_at=?, voided_by=?, paid_amount=paid_amount-?, balance_due=0 WHERE id=?", new Object[] {
                    purchaseReason, Long.valueOf(purchaseNow), ((CurrentUser)user).name, Long.valueOf(payablePaid), Long.valueOf(id)
                });
            result = Long.valueOf(itemsDb.insert("INSERT INTO activity_log(created_at, user_id, user_name, action, detail) VALUES(?,?,?,?,?)", new Object[] {
                    Long.valueOf(purchaseNow), Long.valueOf(((CurrentUser)user).userId), ((CurrentUser)user).name, "pembelian_batal", (new StringBuilder("Batalkan ")).append(purchaseNo).append(" ").append(CurrencyFormat.formatRupiah(purchaseTotal)).append(": ").append(purchaseReason).append(payablePaid <= 0L ? "" : (new StringBuilder(" (pembayaran hutang ")).append(CurrencyFormat.formatRupiah(payablePaid)).append(" ikut dihapus)").toString()).toString()
                }));
            break;

        // Kind 2: target is the ProductContext, value the new name, user a JsonObject with an
        // optional sort, and id the category id.
        case 2:
            Object categoryArgs[] = new Object[2];
            ProductContext categoryService = (ProductContext)target;
            DatabaseHelper categoryDb = categoryService.getApp().database;
            String categoryName = (String)value;
            categoryArgs[0] = categoryName;
            categoryArgs[1] = Long.valueOf(id);
            // The new name must not already be used by another category.
            Map sameCategory = DbMapUtils.queryRow(categoryDb, "SELECT id FROM categories WHERE name=? AND id<>?", categoryArgs);
            if(sameCategory != null)
                ConfigUtils.failWithMessage("Kategori ", categoryName, " sudah ada");
            AppDatabase categoryApp = categoryService.getApp();
            categoryApp.database.executeSql("UPDATE categories SET name=? WHERE id=?", new Object[] {
                    categoryName, Long.valueOf(id)
                });
            Long sort = JsonAccess.getLong((JsonObject)user, "sort");
            // Without a sort key the result stays null; with one, it is the Integer returned by
            // the second update.
            if(sort != null)
                result = Integer.valueOf(categoryApp.database.executeSql("UPDATE categories SET sort=? WHERE id=?", new Object[] {
                    Long.valueOf(sort.longValue()), Long.valueOf(id)
                }));
            break;

        // Kind 1: target is a list of numeric product ids. The id field holds the timestamp
        // written to updated_at, and value is a Ref.IntRef counter.
        case 1:
            Iterator productIds = ((List)target).iterator();
            do
            {
                if(!productIds.hasNext())
                    break;
                long hiddenProductId = ((Number)productIds.next()).longValue();
                Ref.IntRef counter = (Ref.IntRef)value;
                DatabaseHelper hideDb = ((ProductContext)user).getApp().database;
                Object hideArgs[] = new Object[2];
                hideArgs[0] = Long.valueOf(id);
                hideArgs[1] = Long.valueOf(hiddenProductId);
                // Only rows still active are matched, and each executeSql result is added to
                // counter.element.
                counter.element = counter.element + hideDb.executeSql("UPDATE products SET active=0, updated_at=? WHERE id=? AND active=1", hideArgs);
            } while(true);
            // Kind 1 returns Unit; the running count is left in the IntRef passed as value.
            result = Unit.INSTANCE;
            break;

        // Kind 0: target is the SetupService, value the plain password, id the user whose
        // pass_hash changes, and user the CurrentUser making the change.
        case 0:
            Object passwordArgs[] = new Object[2];
            SetupService setup = (SetupService)target;
            DatabaseHelper setupDb = ((AppDatabase)setup.app).database;
            passwordArgs[0] = PinHasher.hashPin((String)value);
            passwordArgs[1] = Long.valueOf(id);
            setupDb.executeSql("UPDATE users SET pass_hash=? WHERE id=?", passwordArgs);
            // After a password change, the changed user's sessions are deleted unless that user is
            // the one acting; an acting user who changes their own password keeps their sessions.
            if(id != ((CurrentUser)user).userId)
                ((AppDatabase)setup.app).database.executeSql("DELETE FROM sessions WHERE user_id=?", new Object[] {
                    Long.valueOf(id)
                });
            result = Unit.INSTANCE;
            break;
        }
        return result;
    }

}
