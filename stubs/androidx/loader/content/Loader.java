// Stand-in for androidx.loader Loader: compile-only, never reached by the app.
package androidx.loader.content;

public class Loader {
    public Object mListener;
    public boolean mStarted;
    public boolean mAbandoned;
    public boolean mReset;
    public boolean mContentChanged;
}
