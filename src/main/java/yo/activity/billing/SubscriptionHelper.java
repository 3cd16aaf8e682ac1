/*
 * Answers the subscription query and builds the intent for the store's subscription settings.
 */
package yo.activity.billing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Subscriptions come from the billing service, whose stand-in answers unpaid: there is never an
 * active one.
 */
public class SubscriptionHelper {
    private static final String STORE_SUBSCRIPTIONS_URL = "https://play.google.com/store/account/subscriptions";

    public static Subscription getActiveSubscription() {
        // Returns null on every call, so callers always take the no-subscription path.
        return null;
    }

    /** The store's page where the user manages subscriptions. */
    public static Intent createSettingsIntent(Context context) {
        // The package query names this app; FLAG_ACTIVITY_NEW_TASK lets a context that is not an
        // activity start the intent.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_SUBSCRIPTIONS_URL + "?package=" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
