// Stand-in for androidx.lifecycle:lifecycle-viewmodel (an AAR): finds or makes a view model in a store.
package androidx.lifecycle;

import android.app.Application;

public class ViewModelProvider {
    private final ViewModelStore store;
    private final Application application;

    public ViewModelProvider(ViewModelStore store, Application application) {
        this.store = store;
        this.application = application;
    }

    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T get(Class<T> modelClass) {
        String key = "androidx.lifecycle.ViewModelProvider.DefaultKey:" + modelClass.getCanonicalName();
        ViewModel model = store.get(key);
        if (modelClass.isInstance(model)) return (T) model;
        try {
            if (AndroidViewModel.class.isAssignableFrom(modelClass)) {
                model = modelClass.getConstructor(Application.class).newInstance(application);
            } else {
                java.lang.reflect.Constructor<T> c = modelClass.getDeclaredConstructor();
                c.setAccessible(true);
                model = c.newInstance();
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot create an instance of " + modelClass, e);
        }
        store.put(key, model);
        return (T) model;
    }
}
