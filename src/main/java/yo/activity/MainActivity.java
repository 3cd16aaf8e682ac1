/*
 * Main entry activity. At creation it decides whether this instance may live or must finish, picks
 * the TV or phone root fragment, and forwards intents, focus, post-resume and back presses to that
 * fragment. Pause and resume go out through pauseSignal and resumeSignal, and configuration
 * changes through configurationChanged. For an alarm intent it turns the screen on, shows over the
 * lock screen and holds a full wake lock until finishTask releases it. The static firstLaunch flag
 * is shared by all instances.
 */
package yo.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Menu;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import rs.lib.AppLog;
import rs.lib.DisplayConfig;
import rs.lib.event.EventDispatcher;
import app.R;
import yo.host.Host;
import yo.lib.android.BaseActivity;
import yo.tv.TvRootFragment;

public class MainActivity extends BaseActivity {
    /**
     * Stays true until one instance passes the launch check in prepareState. A destroyed instance
     * that was not told to finish sets it back, so the next launch again counts as the first.
     */
    private static boolean firstLaunch = true;

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private boolean destroyed2;
    public EventDispatcher configurationChanged = new EventDispatcher();
    public EventDispatcher pauseSignal;
    public EventDispatcher resumeSignal;
    private boolean paused;
    private boolean shouldFinish;
    private PowerManager.WakeLock wakeLock;

    public MainActivity() {
        super(Host.getInstance().uiRunner, R.id.dock);
        this.pauseSignal = new EventDispatcher();
        this.resumeSignal = new EventDispatcher();
        this.paused = true;
    }

    @Override
    protected void prepareState(Bundle savedInstanceState) {
        boolean taskRoot = isTaskRoot();
        boolean isBroughtToFront = (getIntent().getFlags() & 4194304) != 0;
        // An instance goes ahead only when no earlier one did and it is the task root or was not
        // brought to front. A second instance started while the first lives fails this check.
        boolean firstLaunchCondition = MainActivity.firstLaunch && (taskRoot || !isBroughtToFront);
        String messageTestDebug = String.format("isTaskRoot=%b,isBroughtToFront=%b,ourIsDestroyed=%b", taskRoot, isBroughtToFront, MainActivity.firstLaunch);
        if (debugLogging) {
            AppLog.log("MainActivity.doBeforeCreate() " + messageTestDebug);
        }
        boolean isAlarm = "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equals(getIntent().getAction());
        // A rejected instance is marked shouldFinish and finished at once, except for an alarm
        // intent, which keeps running. An accepted alarm launch also wakes the screen and takes
        // the wake lock.
        if (!firstLaunchCondition) {
            shouldFinish = true;
            if (!isAlarm) {
                finish();
            }
        } else {
            firstLaunch = false;
            if (isAlarm) {
                initFragment();
            }
        }
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        setContentView(R.layout.main_activity);
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        BaseFragment fragment;
        // Special (TV-like) devices get the TV root fragment and the TV theme; all others get
        // MainFragment.
        if (DisplayConfig.isSpecialDevice) {
            fragment = new TvRootFragment();
            setTheme(R.style.YoTvTheme);
        } else {
            fragment = new MainFragment();
        }
        return fragment;
    }

    @Override
    protected void onBeforeDestroy() {
        AppLog.log("MainActivity.doDestroy()");
        destroyed2 = true;
        // Only an instance that was not rejected resets firstLaunch, so tearing down a duplicate
        // does not let another one through.
        if (!shouldFinish) {
            MainActivity.firstLaunch = true;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (getFragment2() != null && getFragment2().getActivity() != null) {
            getFragment2().handleNewIntent(intent);
        }
    }

	@Override
    public void onPause() {
        super.onPause();
		paused = true;
		pauseSignal.dispatch(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
		// paused starts true, so the first resume dispatches. resumeSignal then fires once per
		// pause, while pauseSignal fires on every onPause.
		if (paused) {
			paused = false;
			resumeSignal.dispatch(null);
		}
   }

    @Override
    protected void onRestart() {
        super.onRestart();
        AppLog.log("MainActivity.onRestart()");
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		AppLog.log("MainActivity.onActivityResult(), requestCode=" + requestCode);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (this.getFragment2() == null) {
            return;
        }
        this.getFragment2().handleWindowFocus(hasFocus);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        if (this.getFragment2() == null) {
            return;
        }
        this.getFragment2().handlePostResume();
    }

    @Override
    public void onBackPressed() {
        // The fragment sees back first. If it does not consume it, a paused activity finishes
        // directly and a running one takes the default path. With no fragment, back does nothing.
        if (this.getFragment2() != null && !this.getFragment2().handleBackPress()) {
            if (paused) {
                finish();
            } else {
                super.onBackPressed();
            }
        }
    }

    private BaseFragment getFragment2() {
        // After onBeforeDestroy this returns null, so fragment callbacks that arrive during
        // teardown are dropped.
        return this.destroyed2 ? null : (BaseFragment)this.getFragment();
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        configurationChanged.dispatch(new ConfigurationChangeEvent(newConfig));
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Precondition: no wake lock is held yet, which assertNull checks, so a second call without
     * finishTask in between trips it. ACQUIRE_CAUSES_WAKEUP makes acquiring the lock turn the
     * screen on.
     */
    public void initFragment() {
        // turn the screen on, keep it on, show over the lock screen and dismiss the keyguard
        getWindow().addFlags(0x200000);
        getWindow().addFlags(0x80);
        getWindow().addFlags(0x80000);
        getWindow().addFlags(0x400000);
        getWindow().addFlags(0x1);

        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
        AppLog.log("MainActivity.acquireWakeLock(): creating wake lock ...");
        rs.lib.util.ObjectUtils.assertNull(wakeLock, "Ouch!");
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, getClass().getSimpleName());
        if (!wakeLock.isHeld()) wakeLock.acquire();
    }

    /**
     * Clears the same five window flags that initFragment sets. It must follow initFragment, since
     * wakeLock is read without a null check, and the field is cleared only when the lock was held.
     */
    public void finishTask() {
        AppLog.log("MainActivity.releaseAlarmWakeLock()");

        getWindow().clearFlags(0x200000);
        getWindow().clearFlags(0x80);
        getWindow().clearFlags(0x80000);
        getWindow().clearFlags(0x400000);
        getWindow().clearFlags(0x1);
    		
        if (wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * True while an alarm wake lock exists, that is from initFragment until finishTask releases
     * it.
     */
    public boolean showUnsupportedDialog() {
        return wakeLock != null;
    }
}
