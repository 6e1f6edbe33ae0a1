/*
 * Throws NullPointerException naming the index of the first null among the first count entries of
 * an array.
 */
package app.core;

public abstract class NullChecks {

    public static void checkNotNullElements(Object[] array, int count) {
        for (int index = 0; index < count; index++) {
            if (array[index] == null) {
                throw new NullPointerException("at index " + index);
            }
        }
    }
}
