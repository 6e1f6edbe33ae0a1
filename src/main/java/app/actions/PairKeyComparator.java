package app.actions;

import java.util.Comparator;

import app.core.Comparisons;

import tuples.Pair;

/**
 * orders Pair objects by their first element, which must be a String
 */
public final class PairKeyComparator implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        String key1 = (String) ((Pair) obj).first;
        String key2 = (String) ((Pair) obj2).first;
        return Comparisons.compare(key1, key2);
    }
}
