// Stand-in for androidx.loader (an AAR, not served as a jar): LoaderManager, which keeps a screen's
// loaders by id, starts them and hands their results to the callbacks.
package androidx.loader.app;

import android.os.Bundle;
import android.util.SparseArray;

import androidx.loader.content.Loader;

public class LoaderManager {
    public interface LoaderCallbacks<D> {
        Loader<D> onCreateLoader(int id, Bundle args);

        void onLoadFinished(Loader<D> loader, D data);

        void onLoaderReset(Loader<D> loader);
    }

    private static final class Info<D> implements Loader.OnLoadCompleteListener<D> {
        final Loader<D> loader;
        LoaderCallbacks<D> callbacks;
        boolean hasData;
        D data;

        Info(Loader<D> loader, LoaderCallbacks<D> callbacks) {
            this.loader = loader;
            this.callbacks = callbacks;
        }

        @Override
        public void onLoadComplete(Loader<D> loader, D data) {
            this.data = data;
            hasData = true;
            callbacks.onLoadFinished(loader, data);
        }
    }

    private final SparseArray<Info<?>> loaders = new SparseArray<>();

    public static LoaderManager getInstance(Object owner) {
        return new LoaderManager();
    }

    @SuppressWarnings("unchecked")
    public <D> Loader<D> initLoader(int id, Bundle args, LoaderCallbacks<D> callbacks) {
        Info<D> info = (Info<D>) loaders.get(id);
        if (info == null) return create(id, args, callbacks);
        info.callbacks = callbacks;
        if (info.hasData) callbacks.onLoadFinished(info.loader, info.data);
        return info.loader;
    }

    public <D> Loader<D> restartLoader(int id, Bundle args, LoaderCallbacks<D> callbacks) {
        destroyLoader(id);
        return create(id, args, callbacks);
    }

    private <D> Loader<D> create(int id, Bundle args, LoaderCallbacks<D> callbacks) {
        Loader<D> loader = callbacks.onCreateLoader(id, args);
        Info<D> info = new Info<>(loader, callbacks);
        loader.registerListener(id, info);
        loaders.put(id, info);
        loader.startLoading();
        return loader;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void destroyLoader(int id) {
        Info info = loaders.get(id);
        if (info == null) return;
        loaders.remove(id);
        info.loader.cancelLoad();
        if (info.hasData) info.callbacks.onLoaderReset(info.loader);
        info.loader.unregisterListener(info);
        info.loader.reset();
    }

    @SuppressWarnings("unchecked")
    public <D> Loader<D> getLoader(int id) {
        Info<D> info = (Info<D>) loaders.get(id);
        return info == null ? null : info.loader;
    }
}
