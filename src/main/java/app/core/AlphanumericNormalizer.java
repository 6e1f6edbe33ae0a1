/*
 * Lower-cases a string using the root locale and keeps only letters and digits, so "Ab-12 c"
 * becomes "ab12c".
 */
package app.core;

import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

public abstract class AlphanumericNormalizer {
   public static String normalizeAlphanumeric(String s) {
      Intrinsics.checkNotNullParameter(s, "s");
      String lower = s.toLowerCase(Locale.ROOT);
      Intrinsics.checkNotNullExpressionValue(lower, "toLowerCase(...)");
      StringBuilder builder = new StringBuilder();
      int index = 0;

      for(int length = lower.length(); index < length; ++index) {
         char ch = lower.charAt(index);
         // The test runs on each char separately, so both surrogate halves of a character outside
         // the Basic Multilingual Plane are dropped.
         if (Character.isLetterOrDigit(ch)) {
            builder.append(ch);
         }
      }

      String result = builder.toString();
      Intrinsics.checkNotNullExpressionValue(result, "toString(...)");
      return result;
   }
}
