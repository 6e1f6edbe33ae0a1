// Stand-in for androidx.lifecycle LiveData: compile-only, never reached by the app.
package androidx.lifecycle;

public class LiveData {
    public static Object NOT_SET;
    public Object mData;
    public int mActiveCount;
}
