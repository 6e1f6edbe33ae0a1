/*
 * Normalises a discount type to "pct", "rp" or null, matching each alias case-insensitively.
 */
package app.core;

import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

public abstract class DiscountTypeUtils {
   /**
    * Null, empty and "none" mean no discount and return null. "PERSEN" or "%" returns "pct", and
    * "Nominal" returns "rp".
    */
   public static String normalizeDiscountType(String type) {
      String normalized;
      if (type != null) {
         normalized = type.toLowerCase(Locale.ROOT);
         Intrinsics.checkNotNullExpressionValue(normalized, "toLowerCase(...)");
      } else {
         normalized = null;
      }

      if (normalized != null) {
         switch(normalized) {
         case "":
         case "none":
            return null;
         case "pct":
         case "%":
         case "persen":
            return "pct";
         case "rp":
         case "nominal":
            return "rp";
         default:
            break;
         }

         // Any other non-null value, such as "fixed", is rejected as a bad request.
         ApiErrors.throwBadRequest("Jenis diskon harus 'pct' atau 'rp'");
         // Not reached: throwBadRequest always throws; throw null raises NullPointerException.
         throw null;
      } else {
         return null;
      }
   }
}
