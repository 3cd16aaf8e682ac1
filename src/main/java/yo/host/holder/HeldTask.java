package yo.host.holder;

/**
 * The purchases that the billing service reports. The billing stand-in answers unpaid, so
 * nothing is unlocked by a purchase.
 */
public class HeldTask {
    private boolean unlocked;

    public boolean isUnlocked() {
        return unlocked;
    }

    /** Called with the billing service's answer. */
    public void onPurchasesUpdated(boolean fullVersionPurchased) {
        unlocked = fullVersionPurchased;
    }
}
