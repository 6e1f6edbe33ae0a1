/*
 * Gives subclasses a name-based identity: toString returns the runtime class's Kotlin simple name,
 * and hashCode hashes that name.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

public abstract class DescriptorKind {
   /**
    * The only constructor sets this to 1, so the branches for other values never run here.
    */
   public final int variant;

   public DescriptorKind() {
      this.variant = 1;
   }

   @Override
   public int hashCode() {
      switch(this.variant) {
      case 1:
         return this.toString().hashCode();
      default:
         return super.hashCode();
      }
   }

   @Override
   public String toString() {
      switch(this.variant) {
      case 1:
         String name = Reflection.getOrCreateKotlinClass(this.getClass()).getSimpleName();
         Intrinsics.checkNotNull(name);
         return name;
      default:
         return super.toString();
      }
   }
}
