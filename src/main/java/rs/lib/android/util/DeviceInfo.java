/*
 * Static helpers and flags that answer device questions. Most read system services or resources on
 * each call and return a neutral value (false, 0 or ROTATION_0) when a service is absent. Some
 * flags are fixed from the build at class load, while isTablet, isDebug and useWeatherCache are
 * plain statics that other code sets. The intent helpers all end in openIntent, which adds
 * NEW_TASK for non-activity contexts and turns a missing handler or a refused start into false
 * with a log line.
 */
package rs.lib.android.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import java.io.File;
import java.util.List;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.time.FrameClock;

/**
 * What the app needs to know about the device it runs on: permissions, storage, memory, screen,
 * installed apps, and intents it can open.
 */
public final class DeviceInfo {
    public static boolean isDebug = false;
    /** MIUI (Xiaomi) builds, which restrict background work and notifications. */
    public static final boolean isMiui = "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    /** Set from the screen size when DisplayConfig starts; phones are the default. */
    public static boolean isTablet = false;
    /** JobScheduler is there from Android 5. */
    public static final boolean jobsSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    public static boolean useWeatherCache = true;
    /** From Android 10 files of other apps are reached only through the storage framework. */
    public static final boolean useScopedStorage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

    /**
     * Created lazily by getFrameTicker and then shared for the life of the process.
     */
    private static FrameClock frameTicker;

    private DeviceInfo() {
    }

    /**
     * The display's frame clock for animations of the app's views: one shared clock, made active
     * on first use, on the thread that first asks for it.
     */
    public static synchronized FrameClock getFrameTicker(Context context) {
        // Synchronized so two threads asking at once still make only one clock.
        if (frameTicker == null) {
            frameTicker = new FrameClock();
            frameTicker.setActive(true);
        }
        return frameTicker;
    }

    public static boolean isPhone() {
        // Reads the isTablet flag, not the screen; it is true until that flag is set.
        return !isTablet;
    }

    /**
     * At least 7 inches of screen diagonal.
     */
    public static boolean isTablet(Context context) {
        // Example: 1080x1920 pixels at 420 dpi is about 2.57 by 4.57 inches, a diagonal of about
        // 5.2 inches, so a phone.
        return getDiagonalInches(context) >= 7;
    }

    /**
     * TVs and other devices without a touch screen, which get the big-screen layout.
     */
    public static boolean isSpecialDevice(Context context) {
        Configuration c = context.getResources().getConfiguration();
        // The mask keeps the type bits of uiMode and drops the night-mode bits.
        int type = c.uiMode & Configuration.UI_MODE_TYPE_MASK;
        return type == Configuration.UI_MODE_TYPE_TELEVISION || c.touchscreen == Configuration.TOUCHSCREEN_NOTOUCH;
    }

    public static boolean isTestDevice() {
        // Also true on any build while isDebug is set.
        return "robolectric".equals(Build.FINGERPRINT) || isDebug;
    }

    public static double getDiagonalInches(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Pixels divided by dots per inch on each axis, using xdpi and ydpi, which the device
        // reports per axis.
        double w = dm.widthPixels / (double) dm.xdpi;
        double h = dm.heightPixels / (double) dm.ydpi;
        return Math.sqrt(w * w + h * h);
    }

    /**
     * The display rotation: Surface.ROTATION_0 .. ROTATION_270 (0..3).
     */
    public static int getRotation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return Surface.ROTATION_0;
        }
        return wm.getDefaultDisplay().getRotation();
    }

    public static int getNavigationBarSize(Context context) {
        Resources r = context.getResources();
        // Looked up by name in the android package; an id of 0 means there is no such resource and
        // gives 0.
        int id = r.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? r.getDimensionPixelSize(id) : 0;
    }

    public static Interpolator getDefaultInterpolator(Context context) {
        return new AccelerateDecelerateInterpolator();
    }

    public static int getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Returns 0 if the package manager cannot find the app's own package.
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Denied, and the system will not ask again ("don't ask again" was chosen).
     */
    public static boolean isPermissionBlocked(Activity activity, String permission) {
        // Also true before the first request, since the rationale flag is false then; callers need
        // to know a request was already made.
        return !hasPermission(activity, permission) && !activity.shouldShowRequestPermissionRationale(permission);
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return false;
        }
        // Either GPS or network location counts.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Flags 0 ask only for existence; NameNotFoundException means the package is not
            // installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        // Integer.MAX_VALUE asks for all running services; on newer Android versions the list
        // holds only the app's own services.
        List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);
        if (list == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo info : list) {
            // Compares fully qualified class names.
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSilentMode(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Vibrate counts as silent, just as silent mode does: anything but the normal ringer mode.
        return am != null && am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
    }

    /**
     * Whether the named stream ("alarms", "music", "notifications", "ring") is at volume 0.
     */
    public static boolean isStreamMuted(Context context, String stream) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            return false;
        }
        int type;
        if ("alarms".equals(stream)) {
            type = AudioManager.STREAM_ALARM;
        } else if ("notifications".equals(stream)) {
            type = AudioManager.STREAM_NOTIFICATION;
        } else if ("ring".equals(stream)) {
            type = AudioManager.STREAM_RING;
        } else {
            // Any other name, including "music" and unknown names, reads the music stream.
            type = AudioManager.STREAM_MUSIC;
        }
        // Muted means volume 0 on that stream; the ringer mode is not consulted.
        return am.getStreamVolume(type) == 0;
    }

    /**
     * Whether the app is installed on removable storage.
     */
    public static boolean hasSdCard(Context context) {
        // Reads the install-location flag from the app's ApplicationInfo, not whether a card is
        // mounted.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
    }

    /**
     * The app's own folder on shared storage (no permission needed), or its internal files folder
     * when there is none.
     */
    public static File getStorageDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            // The external folder is null when shared storage is not mounted; internal storage is
            // used then.
            dir = context.getFilesDir();
        }
        return dir;
    }

    public static File getCacheDir(Context context) {
        // The same fallback as getStorageDir, for the cache folders.
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir;
    }

    /**
     * A folder under getStorageDir, made when missing.
     */
    public static File getOrCreateDir(Context context, String relativePath) {
        File dir = new File(getStorageDir(context), relativePath);
        // mkdirs is tried only when the folder is missing. A failure is logged and the File is
        // returned anyway, so callers must cope with a folder that does not exist.
        if (!dir.exists() && !dir.mkdirs()) {
            AppLog.logSevere("DeviceInfo.getOrCreateDir(), mkdirs() failed, dir=" + dir);
        }
        return dir;
    }

    public static double getAvailableMemoryMb() {
        Runtime rt = Runtime.getRuntime();
        long used = rt.totalMemory() - rt.freeMemory();
        // Headroom of the Java heap: the max heap minus the used part, in MiB. For example, a 256
        // MiB max with 100 MiB used gives 156.
        return (rt.maxMemory() - used) / (1024.0 * 1024.0);
    }

    public static boolean canResolveIntent(Context context, Intent intent) {
        // A null from resolveActivity means no activity handles the intent; nothing is started.
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    public static Intent createAppSettingsIntent(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI names this app, so the settings screen opens on its details page.
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        return intent;
    }

    public static Intent createAlarmsIntent() {
        Intent intent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
        // NEW_TASK is added here so the intent can be started from any context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static boolean openAlarmSettings(Context context) {
        return openIntent(context, createAlarmsIntent());
    }

    public static boolean openLocationSettings(Context context) {
        return openIntent(context, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public static boolean openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Starts through the engine's application context, so Engine.init must have run, or
        // getInstance throws.
        return openIntent(Engine.getInstance().getContext(), intent);
    }

    /**
     * Starts the activity; false when no app handles the intent.
     */
    public static boolean openIntent(Context context, Intent intent) {
        try {
            // A non-activity context has no task to start into, so NEW_TASK is needed or
            // startActivity throws.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            AppLog.log("DeviceInfo.openIntent(), failed, intent=" + intent + ", e=" + e);
            return false;
        }
    }

    /**
     * Records in the log which activity the app starts, then starts it.
     */
    public static boolean reportActivityStart(Activity activity, Intent intent) {
        AppLog.log("start activity, intent=" + intent);
        // Logs before starting, so the line appears even when the start fails.
        return openIntent(activity, intent);
    }
}
