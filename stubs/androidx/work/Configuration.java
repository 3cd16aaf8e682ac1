// Stand-in for androidx.work (an AAR, not served as a jar): Configuration of the WorkManager.
package androidx.work;

public final class Configuration {
    private final int minimumLoggingLevel;

    private Configuration(Builder b) {
        minimumLoggingLevel = b.minimumLoggingLevel;
    }

    public int getMinimumLoggingLevel() {
        return minimumLoggingLevel;
    }

    public static final class Builder {
        private int minimumLoggingLevel = android.util.Log.INFO;

        public Builder setMinimumLoggingLevel(int level) {
            minimumLoggingLevel = level;
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
