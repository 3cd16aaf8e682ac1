/*
 * Always reports locked: isUnlocked returns false whatever state exists.
 */
package yo.host.holder;

/**
 * The purchases that the billing service reports. The billing stand-in answers unpaid, so
 * nothing is unlocked by a purchase.
 */
public class HeldTask {
    public boolean isUnlocked() {
        return false;
    }
}
