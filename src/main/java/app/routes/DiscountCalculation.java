/*
 * Computes the pricing of one sale line when it is constructed: the unit price from the product
 * map, the subtotal, a discount, the net amount and the product's average cost. The discount type
 * is "pct" for a percentage of the subtotal or "rp" for a fixed amount; any other type gives no
 * discount. All results are final fields.
 */
package app.routes;

import app.core.DbMapUtils;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import java.util.Map;

public final class DiscountCalculation {
    public final Map product;
    public final long quantity;
    public final String discountType;
    public final double discountValue;
    public final long unitPrice;
    public final long subtotal;
    public final long discountAmount;
    public final long netAmount;
    public final double avgCost;

    public DiscountCalculation(Map product, long quantity, String discountType, double discountValue) {
        this.product = product;
        this.quantity = quantity;
        this.discountType = discountType;
        this.discountValue = discountValue;
        this.unitPrice = DbMapUtils.getLong("price", product);
        // The subtotal is price times quantity in long arithmetic, so an extreme product wraps
        // around instead of failing.
        this.subtotal = this.unitPrice * quantity;
        long discountAmount = 0L;
        if (Intrinsics.areEqual(discountType, "pct")) {
            // Values below 0 become 0 and values above 100 become 100 on the next check; for
            // example, 150 gives 100 and -5 gives 0.
            double clampedPct = (discountValue < 0.0 || discountValue > 100.0) ? 0.0 : discountValue;
            if (discountValue > 100.0) {
                clampedPct = 100.0;
            }
            // The amount is rounded, then clamped to [0, max(subtotal, 0)]; for example, 12.5% of
            // 25000 gives 3125.
            discountAmount = RangesKt.coerceIn(Math.round((this.subtotal * clampedPct) / 100.0), 0L, Math.max(this.subtotal, 0L));
        } else if (Intrinsics.areEqual((Object) discountType, (Object) "rp")) {
            // A fixed amount is rounded and capped at the subtotal; for example, 30000 against a
            // subtotal of 25000 gives 25000.
            discountAmount = RangesKt.coerceIn(Math.round(discountValue), 0L, Math.max(this.subtotal, 0L));
        }
        this.discountAmount = discountAmount;
        // With a non-negative subtotal, net is never negative; a negative subtotal clamps the
        // discount to 0.
        this.netAmount = this.subtotal - this.discountAmount;
        this.avgCost = DbMapUtils.getDouble("avg_cost", product);
    }
}
