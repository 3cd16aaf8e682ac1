/*
 * An immutable value pairing a product id with its renew time; both fields are public and final.
 */
package yo.activity.billing;

/**
 * A running subscription: its product and when it renews.
 */
public class Subscription {
    public final String productId;
    public final long renewTime;

    public Subscription(String productId, long renewTime) {
        this.productId = productId;
        this.renewTime = renewTime;
    }
}
