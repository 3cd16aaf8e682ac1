// Stand-in for androidx.core (an AAR, not served as a jar): NavUtils, up navigation by the manifest's
// parentActivityName.
package androidx.core.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

public class NavUtils {
    /**
     * Reads only the manifest's parentActivityName, whereas androidx.core first asks the
     * activity's own getParentActivityIntent, so an override there is ignored here.
     */
    public static Intent getParentActivityIntent(Activity activity) {
        try {
            ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
            String parent = info.parentActivityName;
            if (parent == null) return null;
            return new Intent().setComponent(new ComponentName(activity, parent));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static Intent getParentActivityIntent(Context context, Class<?> sourceActivityClass) throws PackageManager.NameNotFoundException {
        ActivityInfo info = context.getPackageManager().getActivityInfo(new ComponentName(context, sourceActivityClass), 0);
        String parent = info.parentActivityName;
        if (parent == null) return null;
        return new Intent().setComponent(new ComponentName(context, parent));
    }

    public static boolean shouldUpRecreateTask(Activity sourceActivity, Intent targetIntent) {
        return sourceActivity.shouldUpRecreateTask(targetIntent);
    }

    public static void navigateUpTo(Activity sourceActivity, Intent upIntent) {
        sourceActivity.navigateUpTo(upIntent);
    }

    public static void navigateUpFromSameTask(Activity sourceActivity) {
        Intent up = getParentActivityIntent(sourceActivity);
        if (up == null) throw new IllegalArgumentException("Activity " + sourceActivity.getClass().getSimpleName() + " does not have a parent activity name");
        navigateUpTo(sourceActivity, up);
    }
}
