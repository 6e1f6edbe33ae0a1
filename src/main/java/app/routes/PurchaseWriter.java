/*
 * Turns a supplier name, a list of JSON item objects and a JSON invoice header into a stored
 * purchase, and returns the new purchases row id from invoke. It first finds or creates the
 * supplier, then validates every item into a PurchaseLine, sums subtotals and item discounts,
 * applies and spreads the invoice discount, and checks shipping and the paid amount. Only after
 * those checks pass does it insert the purchase header. It then writes one item row, a new average
 * cost and a stock move per line, followed by an optional shipping expense and an activity log
 * entry. A failed check throws before the purchases insert, though a new supplier row may already
 * exist by then.
 */
package app.routes;

import app.actions.DatabaseHelper;
import kotlin.collections.CollectionsKt;
import app.core.AccountingQueries;
import app.core.ApiErrors;
import app.core.CurrencyFormat;
import app.core.DbMapUtils;
import app.core.DecimalRounding;
import app.core.JsonAccess;
import kotlin.jvm.functions.Function0;
import kotlinx.serialization.json.JsonObject;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import kotlin.jvm.internal.Intrinsics;

public final class PurchaseWriter implements Function0 {
    public final String supplierName;
    /**
     * Held as Object but built from a List; invoke casts it back and expects every element to be a
     * JsonObject.
     */
    public final Object items;
    public final JsonObject header;
    public final String paymentMethod;
    public final PurchaseService purchases;
    /**
     * One instant is reused for the supplier and purchase created_at, the purchase date text, the
     * document number, and every stock move and expense.
     */
    public final long timestamp;
    public final boolean isDemo;
    public final CurrentUser user;

    public PurchaseWriter(String supplierName, List itemList, JsonObject header,
                          String paymentMethod, PurchaseService purchases, long timestamp,
                          boolean isDemo, CurrentUser user) {
        this.supplierName = supplierName;
        this.items = itemList;
        this.header = header;
        this.paymentMethod = paymentMethod;
        this.purchases = purchases;
        this.timestamp = timestamp;
        this.isDemo = isDemo;
        this.user = user;
    }

    @Override
    public final Object invoke() {
        Map<String, Object> existingSupplier;
        PurchaseService purchases = this.purchases;
        String requestedName = this.supplierName;
        long timestamp = this.timestamp;
        // Stored as 1 or 0 in every is_demo column; a non-zero value also skips the activity log
        // at the end.
        int demo = this.isDemo ? 1 : 0;
        String supplierNameSnapshot = null;
        Long supplierIdOrNull = null;

        // A null supplier name leaves supplierId null, so no supplier is linked; otherwise an
        // exact name match is reused and a miss inserts a new supplier.
        if (requestedName != null) {
            DatabaseHelper db = purchases.app.database;
            long id = 0;
            existingSupplier = DbMapUtils.queryRow(db, "SELECT id FROM suppliers WHERE name=?", requestedName);
            if (existingSupplier != null) {
                id = DbMapUtils.getLong("id", existingSupplier);
            } else {
                id = db.insert("INSERT INTO suppliers(name, created_at, is_demo) VALUES(?,?,?)", requestedName, timestamp, demo);
            }
            supplierIdOrNull = id;
        }
        
        if (supplierIdOrNull != null) {
            long id = supplierIdOrNull;
            DatabaseHelper db = purchases.app.database;
            // The name is read back by id, so the snapshot stored on the purchase comes from the
            // suppliers table rather than from the request.
            Map<String, Object> row = DbMapUtils.queryRow(db, "SELECT name FROM suppliers WHERE id=?", id);
            supplierNameSnapshot = (row != null) ? DbMapUtils.getString("name", row) : null;
            // Fall back to the requested name when the stored one is missing
            if (supplierNameSnapshot == null) supplierNameSnapshot = requestedName;
        } else {
            supplierNameSnapshot = requestedName;
        }
        
        Long supplierId = supplierIdOrNull;
        String supplierSnapshot = supplierNameSnapshot;

        // Items are processed in list order, and the first invalid one throws before anything
        // about the purchase is written.
        int size = CollectionsKt.collectionSizeOrDefault((Iterable) this.items, 10);
        ArrayList purchaseLines = new ArrayList(size);
        for (Iterator it = ((List)this.items).iterator(); it.hasNext();) {
            JsonObject item = (JsonObject) it.next();
            Long productId = JsonAccess.getLong(item, "product_id");
            if (productId == null) {
                ApiErrors.throwBadRequest("product_id wajib");
                // badRequest and failWithMessage do not return; the throws only end the branch for the compiler
                throw new RuntimeException();
            }
            
            DatabaseHelper db = purchases.app.database;
            Map<String, Object> product = DbMapUtils.queryRow(db, "SELECT * FROM products WHERE id=?", productId);
            if (product == null) {
               ApiErrors.throwBadRequest("Barang #" + productId + " tidak ditemukan");
               throw new RuntimeException();
            }

            // A missing qty becomes 0 and is then rejected by the positive check below.
            Long qtyObj = JsonAccess.getLong(item, "qty");
            long qty = (qtyObj != null) ? qtyObj.longValue() : 0L;

            if (qty <= 0) {
                ConfigUtils.failWithMessage("Jumlah beli ", DbMapUtils.getString("name", product), " harus lebih dari 0");
                throw new RuntimeException();
            }

            Long priceObj = JsonAccess.getLong(item, "price");
            if (priceObj == null) {
                 ConfigUtils.failWithMessage("Harga beli ", DbMapUtils.getString("name", product), " wajib diisi");
                 throw new RuntimeException();
            }
            long price = priceObj.longValue();

            if (price < 0) {
                ApiErrors.throwBadRequest("Harga beli tidak boleh minus");
                throw new RuntimeException();
            }

            // disc_type is trimmed and lowercased, so "PCT" is accepted as "pct", and a blank
            // value counts as absent.
            String discTypeText = JsonAccess.getTrimmedString(item, "disc_type");
            String discType = (discTypeText != null) ? discTypeText.toLowerCase(Locale.ROOT) : null;
            if (discType != null && discType.length() <= 0) discType = null;

            Double discValueObj = JsonAccess.getDouble(item, "disc_value");
            double discValue = (discValueObj != null) ? discValueObj.doubleValue() : 0.0;

            // Without an explicit type, a non-zero disc_pct is taken as a percentage discount
            if (discType == null) {
               Double discPct = JsonAccess.getDouble(item, "disc_pct");
               if ((discPct != null ? discPct.doubleValue() : 0.0) != 0.0) {
                   discType = "pct";
                   discValue = JsonAccess.getDouble(item, "disc_pct").doubleValue();
               }
            }

            // These checks run after the disc_pct fallback, so a disc_pct of 150 with no disc_type
            // fails the 0–100% rule.
            if (discType != null && !discType.equals("pct") && !discType.equals("rp")) {
                ApiErrors.throwBadRequest("Jenis diskon harus pct atau rp");
                throw new RuntimeException();
            }
            if (discValue < 0) {
                ApiErrors.throwBadRequest("Diskon tidak boleh minus");
                throw new RuntimeException();
            }
            if (Intrinsics.areEqual(discType, "pct") && discValue > 100) {
                ApiErrors.throwBadRequest("Diskon pembelian harus 0–100%");
                throw new RuntimeException();
            }

            // A zero value clears the type, so the line and its stored disc_type carry no discount
            // and lineDiscValue is 0.0.
            if (discValue == 0.0) discType = null;
            String lineDiscType = discType;
            double lineDiscValue = (discType == null || discValue == 0.0) ? 0.0 : discValue;

            purchaseLines.add(new PurchaseLine(product, qty, price, lineDiscType, lineDiscValue));
        }

        long subtotal = 0;
        for (Iterator it = purchaseLines.iterator(); it.hasNext();) {
            PurchaseLine line = (PurchaseLine) it.next();
            subtotal += line.subtotal;
        }

        long itemDiscountTotal = 0;
        for (Iterator it = purchaseLines.iterator(); it.hasNext();) {
            PurchaseLine line = (PurchaseLine) it.next();
            itemDiscountTotal += line.itemDiscount;
        }

        // netItems is the amount after item discounts and the base for the invoice discount.
        // Example: lines payable 10000 and 20000 give netItems 30000.
        long netItems = subtotal - itemDiscountTotal;

        // Invoice discount
        String invoiceDiscTypeText = JsonAccess.getTrimmedString(this.header, "disc_type");
        String invoiceDiscType = (invoiceDiscTypeText != null) ? invoiceDiscTypeText.toLowerCase(Locale.ROOT) : null;
        if (invoiceDiscType != null && invoiceDiscType.length() <= 0) invoiceDiscType = null;
        
        Double invoiceDiscValueObj = JsonAccess.getDouble(this.header, "disc_value");
        double invoiceDiscValue = (invoiceDiscValueObj != null) ? invoiceDiscValueObj.doubleValue() : 0.0;

        if (invoiceDiscType != null && !invoiceDiscType.equals("pct") && !invoiceDiscType.equals("rp")) {
            ApiErrors.throwBadRequest("Jenis diskon total harus pct atau rp");
            throw new RuntimeException();
        }
        if (invoiceDiscValue < 0) {
            ApiErrors.throwBadRequest("Diskon total tidak boleh minus");
            throw new RuntimeException();
        }
        if (Intrinsics.areEqual(invoiceDiscType, "pct") && invoiceDiscValue > 100) {
            ApiErrors.throwBadRequest("Diskon total harus 0–100%");
            throw new RuntimeException();
        }
        // The header discount is normalised like item discounts: a missing type or a zero value
        // stores a null type and a 0.0 value.
        String appliedDiscType = (invoiceDiscType == null || invoiceDiscValue == 0.0) ? null : invoiceDiscType;
        double appliedDiscValue = (invoiceDiscType == null || invoiceDiscValue == 0.0) ? 0.0 : invoiceDiscValue;

        long invoiceDiscount = 0;
        if (Intrinsics.areEqual(appliedDiscType, "pct")) {
            // Both kinds are capped at netItems, so grandTotal never falls below shipping.
            // Example: 10% of 30000 gives 3000, while rp 50000 is capped at 30000.
            invoiceDiscount = Math.min(netItems, (long)Math.round(netItems * appliedDiscValue / 100));
        } else if (Intrinsics.areEqual(appliedDiscType, "rp")) {
            invoiceDiscount = Math.min(netItems, (long)Math.round(appliedDiscValue));
        }

        // Split the invoice discount across lines in proportion to their payable amount
        if (invoiceDiscount > 0 && netItems > 0) {
            long allocated = 0;
            for (Iterator it = purchaseLines.iterator(); it.hasNext();) {
                PurchaseLine line = (PurchaseLine) it.next();
                // Each share is floored by integer division. Example: payables 10000 and 20000
                // with invoiceDiscount 1000 get 333 and 666, so allocated is 999 and remain is 1.
                line.allocatedDiscount = (line.payable * invoiceDiscount) / netItems;
                allocated += line.allocatedDiscount;
            }
            long remain = invoiceDiscount - allocated;
            // Hand out the rounding remainder one unit per line in sorted order
            ListIterator it = CollectionsKt.sortedWith(purchaseLines, new RowSorter(7)).listIterator();
            // The sorted copy holds the same PurchaseLine objects, so increments here update
            // purchaseLines. The walk is a single pass that stops once remain reaches 0.
            while(it.hasNext() && remain > 0) {
                 PurchaseLine line = (PurchaseLine) it.next();
                 // A line whose share already equals its payable is skipped, which keeps payable
                 // minus allocatedDiscount, and so unitCost, at zero or above.
                 if (line.allocatedDiscount < line.payable) {
                     line.allocatedDiscount++;
                     remain--;
                 }
            }
        }

        // Stored as discount_total, this combines item and invoice discounts and leaves shipping
        // out.
        long totalDiscount = itemDiscountTotal + invoiceDiscount;

        Long shippingObj = JsonAccess.getLong(this.header, "shipping");
        long shipping = shippingObj != null ? shippingObj.longValue() : 0L;
        if (shipping < 0) {
            ApiErrors.throwBadRequest("Ongkos kirim tidak boleh minus");
            throw new RuntimeException();
        }
        // Example: netItems 30000, invoiceDiscount 3000 and shipping 5000 give grandTotal 32000.
        long grandTotal = netItems - invoiceDiscount + shipping;

        long paidAmount = 0;
        String method = this.paymentMethod;
        // Cash purchases are always recorded as fully paid. Other methods take paid_amount, which
        // defaults to 0, and the unpaid rest becomes balanceDue.
        if (method.equals("cash")) {
            paidAmount = grandTotal;
        } else {
            Long paidObj = JsonAccess.getLong(this.header, "paid_amount");
            paidAmount = paidObj != null ? paidObj.longValue() : 0L;
            if (paidAmount < 0 || paidAmount > grandTotal) {
                ConfigUtils.failWithMessage("Jumlah dibayar harus antara 0 dan total (", CurrencyFormat.formatRupiah(grandTotal), ")");
                throw new RuntimeException();
            }
        }
        long balanceDue = grandTotal - paidAmount;

        DatabaseHelper db = purchases.app.database;
        // The document number is requested only after every validation above has passed.
        String doc = AccountingQueries.nextDocumentNumber(purchases.app, "PB", "purchases", timestamp);
        
        // Status is fixed to 'done', and the argument order must follow the column list:
        // totalDiscount fills discount_total, while invoiceDiscount fills total_discount.
        long purchaseId = db.insert(
            "INSERT INTO purchases(no, date, created_at, user_id, user_name, supplier_id, supplier_name, subtotal, discount_total,\n" +
            "                   item_discount, disc_type, disc_value, total_discount, shipping, grand_total, method, paid_amount, balance_due, note,\n" +
            "                   status, is_demo) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,'done',?)",
            doc,
            DateUtils.formatEpochMillis(timestamp), 
            timestamp, 
            this.user.userId, 
            this.user.name, 
            supplierId, 
            supplierSnapshot, 
            subtotal, totalDiscount, itemDiscountTotal, appliedDiscType, appliedDiscValue, invoiceDiscount, shipping, grandTotal, method, paidAmount, balanceDue, 
            JsonAccess.getTrimmedString(this.header, "note"), 
            demo
        );

        for (Iterator lineIterator = purchaseLines.iterator(); lineIterator.hasNext(); ) {
            PurchaseLine line = (PurchaseLine) lineIterator.next();
            long productId = DbMapUtils.getLong("id", line.product);
            String code = DbMapUtils.getString("code", line.product);
            String name = DbMapUtils.getString("name", line.product);
            
            // disc_pct stores the effective item discount as a percentage even for rp discounts.
            // Example: 3750 off a 30000 subtotal gives 12.5.
            double itemDiscPct = line.subtotal > 0 ? DecimalRounding.round(line.itemDiscount * 100.0 / line.subtotal) : 0.0;
            
            db.insert(
                "INSERT INTO purchase_items(purchase_id, product_id, code, name, qty, price, disc_pct, disc_type, disc_value, discount,\n" +
                "                       alloc_discount, unit_cost, line_total, is_demo) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                purchaseId, productId, code, name, line.qty, line.price, itemDiscPct, line.discountType, line.discountValue, line.itemDiscount, line.allocatedDiscount, line.unitCost(), line.payable, demo
            );

            // Weighted average of the current stock cost and this purchase's unit cost
            Map existing = DbMapUtils.queryRow(db, "SELECT stock, avg_cost FROM products WHERE id=?", DbMapUtils.getLong("id", line.product));
            // Stock is read before this line's avg_cost update and stock move are written, and the
            // formula treats it as the quantity before adding qty. Negative or zero stock makes
            // the new average simply this line's unitCost. Otherwise, for example, stock 10 at
            // 8000 plus 5 at 9000 gives (80000 + 45000) / 15 = 8333.33.
            long stock = Math.max(DbMapUtils.getLong("stock", existing), 0L);
            double newAvg = stock <= 0 ? line.unitCost() : (DbMapUtils.getDouble("avg_cost", existing) * stock + line.unitCost() * line.qty) / (stock + line.qty);
            
            db.executeSql("UPDATE products SET avg_cost=? WHERE id=?", newAvg, DbMapUtils.getLong("id", line.product));
            // The stock move carries the same unitCost as the item row, along with the document
            // number and the demo flag.
            AccountingQueries.recordStockMove(
                purchases.app, DbMapUtils.getLong("id", line.product), line.qty, "purchase", line.unitCost(), doc, this.user.name, timestamp, demo != 0
            );
        }

        // Shipping is booked as a separate expense linked to the purchase id. It is not included
        // in any line's unitCost.
        if (shipping > 0) {
            AccountingQueries.recordShippingExpense(
                purchases.app, shipping, "purchase_shipping", purchaseId,
                "Ongkir pembelian " + doc + (supplierSnapshot != null ? " (" + supplierSnapshot + ")" : ""),
                this.user.name, timestamp, demo != 0
            );
        }
        
        // Demo purchases write no activity log, and the log uses the app's current time rather
        // than timestamp.
        if (demo == 0) {
            db.insert("INSERT INTO activity_log(created_at, user_id, user_name, action, detail) VALUES(?,?,?,?,?)",
                purchases.app.currentTime(), this.user.userId, this.user.name, "pembelian",
                "Pembelian " + doc + " " + CurrencyFormat.formatRupiah(grandTotal) + " dari " + (supplierSnapshot != null ? supplierSnapshot : "-") + " (" + AccountingQueries.paymentTypeLabel(method) + ")"
            );
        }

        // The new purchase id is returned boxed as the Object result of Function0.
        return purchaseId;
    }
}
