// Stand-in for androidx.work (an AAR, not served as a jar): Constraints, what the device must offer
// before a work runs (here: the network).
package androidx.work;

/**
 * Because equals is not overridden, two Constraints with the same settings are unequal here; the
 * androidx class compares them by value.
 */
public final class Constraints {
    public static final Constraints NONE = new Builder().build();

    private final NetworkType networkType;
    private final boolean requiresCharging;
    private final boolean requiresBatteryNotLow;

    private Constraints(Builder b) {
        networkType = b.networkType;
        requiresCharging = b.requiresCharging;
        requiresBatteryNotLow = b.requiresBatteryNotLow;
    }

    public NetworkType getRequiredNetworkType() {
        return networkType;
    }

    public boolean requiresCharging() {
        return requiresCharging;
    }

    public boolean requiresBatteryNotLow() {
        return requiresBatteryNotLow;
    }

    public static final class Builder {
        private NetworkType networkType = NetworkType.NOT_REQUIRED;
        private boolean requiresCharging;
        private boolean requiresBatteryNotLow;

        public Builder setRequiredNetworkType(NetworkType networkType) {
            this.networkType = networkType;
            return this;
        }

        public Builder setRequiresCharging(boolean requiresCharging) {
            this.requiresCharging = requiresCharging;
            return this;
        }

        public Builder setRequiresBatteryNotLow(boolean requiresBatteryNotLow) {
            this.requiresBatteryNotLow = requiresBatteryNotLow;
            return this;
        }

        public Constraints build() {
            return new Constraints(this);
        }
    }
}
