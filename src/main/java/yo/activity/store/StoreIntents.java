/*
 * Builds a view intent for the unlimited edition's store URL from AppConfig and attaches what
 * asked for it as extras under the public key names.
 */
package yo.activity.store;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import yo.host.startup.AppConfig;

/**
 * Intents that take the user to buy the full version: the unlimited edition's store page, with
 * what asked for it (the unlock code, whether the purchase screen or the trial was chosen).
 */
public class StoreIntents {
    public static final String EXTRA_UNLOCK_CODE = "unlockCode";
    public static final String EXTRA_PURCHASE = "purchase";
    public static final String EXTRA_TRIAL = "trial";

    public static Intent createIntent(Context context, int unlockCode, boolean purchaseScreen, boolean trial) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.getUnlimitedStoreUrl()));
        intent.putExtra(EXTRA_UNLOCK_CODE, unlockCode);
        intent.putExtra(EXTRA_PURCHASE, purchaseScreen);
        intent.putExtra(EXTRA_TRIAL, trial);
        // An activity started from a context that is not an activity needs FLAG_ACTIVITY_NEW_TASK;
        // started from an activity it stays in the caller's task.
        if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
