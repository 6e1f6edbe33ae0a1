/*
 * Orders kotlin Pair objects by their first component, cast to String.
 */
package app.actions;

import java.util.Comparator;

import kotlin.Pair;
import kotlin.comparisons.ComparisonsKt;

public final class PairKeyComparator implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        String firstKey = (String) ((Pair) first).getFirst();
        String secondKey = (String) ((Pair) second).getFirst();
        // compareValues sorts a null key before any non-null key and otherwise uses natural string
        // order, so ("a",2) comes before ("b",1).
        return ComparisonsKt.compareValues(firstKey, secondKey);
    }
}
