package app.actions;

import java.util.Comparator;

import kotlin.Pair;
import kotlin.comparisons.ComparisonsKt;

/**
 * orders Pair objects by their first element, which must be a String
 */
public final class PairKeyComparator implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        String key1 = (String) ((Pair) first).getFirst();
        String key2 = (String) ((Pair) second).getFirst();
        return ComparisonsKt.compareValues(key1, key2);
    }
}
