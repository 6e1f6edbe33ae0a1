package app.core;

import java.util.Locale;

import runtime.Checks;

public abstract class DiscountTypeUtils {
   /**
    * Matches aliases in any case. Null, empty and "none" give null, and the aliases map to "pct"
    * or "rp". Anything else is reported, then throws.
    */
   public static String normalizeDiscountType(String type) {
      String normalized;
      if (type != null) {
         normalized = type.toLowerCase(Locale.ROOT);
         Checks.checkNotNullExpressionValue(normalized, "toLowerCase(...)");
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

         ErrorReporter.report("Jenis diskon harus 'pct' atau 'rp'");
         // Reached only if report returns; throw null raises NullPointerException.
         throw null;
      } else {
         return null;
      }
   }
}
