/*
 * Gathers static helpers that send the user to the app store or a web page, plus two dialogs that
 * block the user until answered. Store navigation depends on the billing model: when in-app
 * purchase is supported the StoreIntents screen is used, otherwise a view intent for the
 * configured store URL. openUrl falls back to the Play Store page when no app handles the link.
 * After a launch it logs a click event to Firebase Analytics and to the host events logger.
 */
package yo.host.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import rs.lib.Engine;
import rs.lib.locale.LocaleManager;

import yo.activity.store.StoreIntents;
import yo.host.startup.AppConfig;
import yo.host.Host;
import yo.host.settings.GmtCorrectionStore;

public class StoreLauncher {
    public static void showDuplicateEditionWarning(final Activity activity) {
        // The warning appears only when both editions are installed; otherwise the method returns
        // without showing anything.
        if (!GmtCorrectionStore.isBothEditionsInstalled()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String s = LocaleManager.translate("Uninstall \"YoWindow Free\"");
        String text = LocaleManager.translate("You have both Full and Free editions of YoWindow installed.") + "\n" + LocaleManager.translate("Please, uninstall YoWindow Free, to avoid the confusion.");
        builder.setMessage(text)
                .setCancelable(false)
                .setTitle(s)
                .setPositiveButton(LocaleManager.translate("Uninstall \"YoWindow Free\""), (dialog, id) -> {
                    // ACTION_DELETE with a package URI asks the system to uninstall the free
                    // edition, and the current activity then closes.
                    activity.startActivity(new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", "yo.app.free", null)));
                    activity.finish();
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public static Intent getStoreIntent(Context context, int unlockCode) {
        // Without purchase support this returns a view intent for the unlimited store URL; with
        // it, the in-app store screen for the given unlock code.
        return !Host.getInstance().getModel().getBillingModel().isPurchaseSupported() ? buildStoreIntent(context) : getFullVersionIntent(context, unlockCode);
    }

    public static Intent getFullVersionIntent(Context context, int unlockCode) {
        return StoreIntents.createIntent(context, unlockCode, false, false);
    }

    public static void openStore(Context context, int unlockCode) {
        context.startActivity(getStoreIntent(context, unlockCode));
    }

    public static void openFullVersion(Context context, boolean trial) {
        if (Host.getInstance().getModel().getBillingModel().isPurchaseSupported()) {
            // Unlock code 0, plus the trial flag, opens the full-version screen rather than a
            // specific feature.
            context.startActivity(StoreIntents.createIntent(context, 0, true, trial));
        }
        else {
            openRateUrl(context);
        }
    }

    public static void openStorePage(Context context) {
        openUrl(context, "https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free");
    }

    public static void openRateUrl(Context context) {
        openUrl(context, AppConfig.getUnlimitedStoreUrl());
    }

    public static void openUrl(Context context, String url) {
        Intent intent = buildViewIntent(context, url);
        try {
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free"));
            context.startActivity(intent);
        }

        // The same event name is logged for every URL opened here, including the store page and
        // the rate URL.
        Bundle params = new Bundle();
        Engine.getInstance().firebaseAnalytics.logEvent("click_open_unlimited_in_store", params);
        Host.getInstance().eventsLogger.logEvent("click_open_unlimited_in_store");
    }

    private static Intent buildStoreIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // FLAG_ACTIVITY_NEW_TASK lets this intent start from a non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(AppConfig.getUnlimitedStoreUrl()));
        return intent;
    }

    private static Intent buildViewIntent(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(url));
        return intent;
    }

    public static void openUri(Activity activity, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public static void showIncompatibleDialog(Activity context, String errorCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The error code is shown in the title, so errorCode "E1" gives ":( E1".
        String title = ":( " + errorCode;
        String message = rs.lib.locale.LocaleManager.translate("This version of the app is not compatible with your device.");
        message += " " + rs.lib.locale.LocaleManager.translate("Please, install YoWindow from Google Play.");
        builder.setMessage(message);

        builder.setTitle(title);
        builder.setPositiveButton(rs.lib.locale.LocaleManager.translate("Open Google Play"), (dialog, id) -> {
            Intent play = new Intent(Intent.ACTION_VIEW);
            play.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            play.setData(Uri.parse(AppConfig.getPlayStoreUrl()));
            // If no app can open the link, the exception is ignored and the dialog still closes.
            try {
                context.startActivity(play);
            } catch (ActivityNotFoundException ae) {
                // No app can open the link.
            }
        });

        AlertDialog dialog = builder.create();
        // Any way of closing the dialog, including the positive button, finishes the activity.
        dialog.setOnDismissListener(dialog1 -> {
            context.finish();
        });
        dialog.show();
    }
}
