// Stand-in for androidx.loader AsyncTaskLoader: compile-only, never reached by the app.
package androidx.loader.content;

public class AsyncTaskLoader extends Loader {
    public Object mTask;
    public Object mCancellingTask;
}
