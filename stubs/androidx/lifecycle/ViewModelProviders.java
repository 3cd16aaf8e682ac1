// Stand-in for androidx.lifecycle:lifecycle-extensions (an AAR): ViewModelProviders.of(fragment|activity).
package androidx.lifecycle;

import android.app.Application;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class ViewModelProviders {
    public static ViewModelProvider of(Fragment fragment) {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) throw new IllegalStateException("Can't create ViewModelProvider for detached fragment");
        return new ViewModelProvider(fragment.getViewModelStore(), activity.getApplication());
    }

    public static ViewModelProvider of(FragmentActivity activity) {
        Application app = activity.getApplication();
        return new ViewModelProvider(activity.getViewModelStore(), app);
    }
}
