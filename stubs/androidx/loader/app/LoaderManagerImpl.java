// Stand-in for androidx.loader LoaderManagerImpl's view model, loader info and observer: compile-only,
// never reached by the app.
package androidx.loader.app;

import androidx.collection.SparseArrayCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.loader.content.AsyncTaskLoader;

public class LoaderManagerImpl {
    public static class LoaderViewModel extends ViewModel {
        public SparseArrayCompat mLoaders;

        public LoaderViewModel() {
        }
    }

    public static class LoaderInfo extends LiveData {
        public AsyncTaskLoader mLoader;
        public LoaderObserver mObserver;
    }

    public static final class LoaderObserver {
        public boolean mDeliveredData;
    }
}
