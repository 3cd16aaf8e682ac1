/*
 * Holds a single disposed flag, which dispose sets to true and nothing resets.
 */
package yo.host.ui.billing;

/**
 * Follows the subscription state for the main screen while it lives; dispose ends it.
 */
public class SubscriptionController {
    private boolean disposed;

    public void dispose() {
        disposed = true;
    }
}
