/*
 * Represents an options value with no fields: every instance equals every other, all instances
 * share one constant hash code so hashing agrees with equals, and toString returns one fixed
 * description.
 */
package app.core;

public final class MlKitLoggingOptions {
   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      }
      if (other instanceof MlKitLoggingOptions) {
         return true;
      }
      return false;
   }

   @Override
   public final int hashCode() {
      return -1084845089;
   }

   @Override
   public final String toString() {
      return "MLKitLoggingOptions{libraryName=play-services-code-scanner, enableFirelog=true, firelogEventType=1}";
   }
}
