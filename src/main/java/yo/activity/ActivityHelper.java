/*
 * Keeps a reference to the main fragment and offers start, stop, reset and state hooks whose
 * bodies are empty, so every call returns without effect.
 */
package yo.activity;

class ActivityHelper {
    private final MainFragment activity;

    public ActivityHelper(MainFragment activity) {
        this.activity = activity;
    }

    public void start() {
    }

    public void stop() {
    }

    public void reset() {
    }

    public void setState(int state) {
    }

}
