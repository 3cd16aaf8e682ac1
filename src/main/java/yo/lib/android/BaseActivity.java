/*
 * Base activity that holds back its setup until a shared load state reports ready, then runs the
 * subclass's onInitialize and puts a fragment into the container view fragmentId. onCreate and
 * onDestroy are final. Subclasses hook in through prepareState, onInitialize, createFragment,
 * onBeforeDestroy and onAfterDestroy. The created and destroyed flags keep a late ready callback
 * from initializing a destroyed activity, and they decide whether the destroy hooks run. Back
 * presses go first to the BaseFragment in the container and then to goBack.
 */
package yo.lib.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.fragment.app.Fragment;

import com.crashlytics.android.Crashlytics;

import rs.lib.AppLog;
import rs.lib.Translator;
import rs.lib.Engine;
import rs.lib.core.BuildFlags;
import rs.lib.locale.LocaleManager;
import yo.lib.LibraryConfig;
import yo.lib.R;

/**
 * F is the fragment class held in the container fragmentId; a fragmentId of -1 means the activity
 * hosts no managed fragment.
 */
public abstract class BaseActivity<F extends Fragment> extends AppCompatActivity {

    static {
        // Runs once, when the class loads, and turns on vector drawables from resources for the
        // whole process.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Static, so one switch turns lifecycle logging on or off for every BaseActivity subclass at
     * once.
     */
    public static boolean debugLogging = false;

    /**
     * Kept so that a deferred initFragment, running after onCreate has returned, can still pass
     * the original bundle to onInitialize and createFragment.
     */
    private Bundle savedState;
    /**
     * True only after the init task has actually run; onDestroy calls the subclass destroy hooks
     * only in that case.
     */
    private boolean created;
    private boolean destroyed;

    private F fragment;
    private int fragmentId = -1;
    private Toolbar toolbar;

    /**
     * A null load state counts as always ready, both here and in isReady.
     */
    private Translator loadState;

    public BaseActivity(Translator loadState) {
        this.loadState = loadState;
    }

    public BaseActivity(Translator loadState, int fragmentId) {
        this(loadState);
        this.fragmentId = fragmentId;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prepareState runs before the readiness check and before any fragment lookup, so a
        // subclass can adjust state first.
        prepareState(savedInstanceState);
        savedState = savedInstanceState;
        AppLog.recordCrashlyticsLog(getClass().getSimpleName() + ".onCreate()");

        boolean ready = loadState == null || loadState.isReady();
        Fragment fragment = null;
        if (fragmentId != -1) {
            fragment = getSupportFragmentManager().findFragmentById(fragmentId);
        }

        // When data is not ready, a fragment that the fragment manager restored from the saved
        // state is removed at once with commitNow. Once ready, initFragment finds the container
        // empty and builds a fresh fragment through createFragment.
        if (!ready && fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        }

        if (ready && fragment != null) {
            this.fragment = (F)fragment;
        }

        // The destroyed check matters because whenReady may fire after the activity has already
        // been torn down.
        Runnable initTask = () -> {
            if (destroyed) return;
            created = true;
            initFragment();
        };

        if (ready) {
            initTask.run();
        } else {
            loadState.whenReady(initTask);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (debugLogging) {
            AppLog.log(getClass().getSimpleName() + ".onStart()");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (debugLogging) {
            AppLog.log(getClass().getSimpleName() + ".onResume()");
        }
    }

    @Override
    protected void onPause() {
        if (debugLogging) {
            AppLog.log(getClass().getSimpleName() + ".onPause()");
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (debugLogging) {
            AppLog.log(getClass().getSimpleName() + ".onStop()");
        }
        super.onStop();
    }

    @Override
    protected final void onDestroy() {
        if (debugLogging) {
            AppLog.log(getClass().getSimpleName() + ".onDestroy()");
        }
        if (destroyed) {
            if (BuildFlags.profilingEnabled) {
                throw new RuntimeException("Already destroyed");
            }
            return;
        }
        destroyed = true;

        if (created) onBeforeDestroy();
        super.onDestroy();
        if (created) onAfterDestroy();

        fragment = null;
    }

    @Override
    public void onBackPressed() {
        if (!isReady()) {
            goBack();
        }

        // Only a BaseFragment in the container can take the back press; if it returns true from
        // consumeBackPressed, goBack is skipped.
        BaseFragment fragment = (fragmentId != -1 && getSupportFragmentManager().findFragmentById(fragmentId) instanceof  BaseFragment) ? (BaseFragment)getSupportFragmentManager().findFragmentById(fragmentId) : null;
        if (fragment == null || !fragment.consumeBackPressed()) {
            goBack();
        }
    }

    protected abstract void onInitialize(Bundle savedInstanceState);

    public boolean isReady() {
        return loadState == null || loadState.isReady();
    }

    public F getFragment() {
        return fragment;
    }

    /**
     * Order matters here. A resource error shows the dialog and skips onInitialize entirely.
     * onInitialize always runs before any fragment lookup. No fragment is attached when there is
     * no container or when the activity is finishing.
     */
    private void initFragment() {
        if (destroyed) {
            return;
        }
        if (Engine.resourceError != null) {
            showUnsupportedDialog();
            return;
        }
        onInitialize(savedState);

        if (fragmentId == -1) {
            return;
        }
        if (isFinishing()) {
            return;
        }
        fragment = (F) getSupportFragmentManager().findFragmentById(fragmentId);
        if (fragment == null) {
            fragment = createFragment(savedState);
            // commitAllowingStateLoss is used because this may run from the whenReady callback
            // after the state was saved, and there a plain commit would throw
            // IllegalStateException.
            getSupportFragmentManager().beginTransaction().replace(fragmentId, fragment).commitAllowingStateLoss();
        }
    }

    protected F createFragment(Bundle savedInstanceState) {
        return null;
    }

    protected void prepareState(Bundle savedInstanceState) {}

    protected void onBeforeDestroy() {}

    protected void onAfterDestroy() {}


    protected void goBack() {
        finishTask();
    }

    private void finishTask() {
        // On Android 10 only, a task-root activity with an empty fragment back stack finishes
        // through finishAfterTransition instead of the default back handling.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && isTaskRoot() && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            finishAfterTransition();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Looked up lazily and installed as the support action bar on the first call. If the layout
     * has no such view, null is returned and the lookup runs again on the next call.
     */
    protected Toolbar getToolbar() {
        if (toolbar == null) {
            toolbar = findViewById(R.id.toolbar_actionbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        return toolbar;
    }

    /**
     * First tries the parent declared in the manifest, then the explicit parent class. A lookup
     * failure is only printed and leads to a plain back press. When shouldUpRecreateTask says the
     * parent is not in this task, a synthetic back stack is started.
     */
    public static void navigateUp(Activity activity, Class<? extends Activity> parent) {
        Intent parentIntent = NavUtils.getParentActivityIntent(activity);
        if (parentIntent == null && parent != null) {
            try {
                parentIntent = NavUtils.getParentActivityIntent(activity, parent);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        if (parentIntent == null) {
            activity.onBackPressed();
        } else if (NavUtils.shouldUpRecreateTask(activity, parentIntent)) {
            TaskStackBuilder.create(activity).addNextIntentWithParentStack(parentIntent).startActivities();
        } else {
            NavUtils.navigateUpTo(activity, parentIntent);
        }
    }

    /**
     * Every path out of this dialog finishes the activity: the button opens the configured store
     * URL in a new task, and any dismissal calls finish. Each showing is also recorded as a
     * non-fatal Crashlytics exception.
     */
    private void showUnsupportedDialog () {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String srv = "Google Play";
        String msg = "This version of the app is not compatible with your device.";
        String title = ":( " + Engine.resourceError;

        builder
                .setMessage(LocaleManager.translate(msg) + " " + LocaleManager.translate("Please, install YoWindow from Google Play."))
                .setTitle(title).setPositiveButton(LocaleManager.translate("Open " + srv), (dialogInterface, which) -> {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse(LibraryConfig.getInstance().storeUrl));
                    startActivity(intent);
                    finish();
                });

        Crashlytics.logException(new RuntimeException("Resource NOT found dialog shown"));
        AlertDialog dialog = builder.create();

        dialog.setOnDismissListener(dialog1 -> finish());
        dialog.show();
    }

    @Override
    public void finish() {
        // Logged always, whatever the value of debugLogging.
        AppLog.log(getClass().getSimpleName() + ".finish()");
        super.finish();
    }

    public Translator getLoadState() {
        return loadState;
    }
}
