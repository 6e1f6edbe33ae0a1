// Stand-in for androidx.collection SparseArrayCompat: compile-only, never reached by the app.
package androidx.collection;

public final class SparseArrayCompat {
    public int[] mKeys;
    public Object[] mValues;
    public int mSize;
}
