/*
 * Computes one purchase line's subtotal, its own discount and its payable amount at construction.
 * allocatedDiscount is the only mutable field, so an invoice-level discount can be spread over the
 * line afterwards, and unitCost nets both discounts per unit.
 */
package app.routes;

import java.util.Map;
import kotlin.jvm.internal.Intrinsics;

/**
 * A single purchase line after discount math. allocatedDiscount is set only
 * when a whole-invoice discount needs to be split across the items.
 */
public final class PurchaseLine {
    public final Map product;
    public final long qty;
    public final long price;
    public final String discountType;
    public final double discountValue;
    public final long subtotal;
    public final long itemDiscount;
    public final long payable;
    /**
     * Starts at 0 and is set by the invoice discount split; unitCost subtracts it from payable.
     */
    public long allocatedDiscount;

    public PurchaseLine(Map product, long qty, long price, String discountType, double discountValue) {
        this.product = product;
        this.qty = qty;
        this.price = price;
        this.discountType = discountType;
        this.discountValue = discountValue;
        this.subtotal = qty * price;
        long itemDisc = 0L;
        // A null or any other discount type leaves itemDiscount at 0, and both branches cap it at
        // subtotal so payable never goes negative. Example: qty 3 at price 10000 with pct 12.5
        // gives 3750 off and payable 26250, while rp 50000 is capped at 30000.
        if (Intrinsics.areEqual(discountType, "pct")) {
            double rawDiscount = (double) this.subtotal * discountValue / 100.0;
            itemDisc = (long) Math.min(this.subtotal, Math.round(rawDiscount));
        } else if (Intrinsics.areEqual(discountType, "rp")) {
            itemDisc = (long) Math.min(this.subtotal, Math.round(discountValue));
        }
        this.itemDiscount = itemDisc;
        this.payable = this.subtotal - this.itemDiscount;
    }

    public final double unitCost() {
        // A zero or negative qty returns 0.0 instead of dividing by it.
        if (this.qty <= 0) {
            return 0.0;
        }
        return (double) (this.payable - this.allocatedDiscount) / (double) this.qty;
    }
}
