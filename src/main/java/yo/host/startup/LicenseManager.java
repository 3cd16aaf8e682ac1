/*
 * Tracks whether the full feature set is unlocked and tells listeners on `changes` when that may
 * have changed. `start()` subscribes to option changes and computes the first value, so
 * `isUnlocked()` reads false until then. Trial state is worked out separately from a stored trial
 * start time.
 */
package yo.host.startup;

import rs.lib.core.event.Listener;
import rs.lib.core.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.time.TimeUtils;

import yo.host.Host;
import yo.host.startup.settings.TrialSettings;
import yo.lib.model.repository.Options;

public class LicenseManager {
    private boolean unlocked;
    /**
     * On every option change, `changes` is dispatched here even when `unlocked` stayed the same.
     * When it did flip, `refreshUnlocked` has already dispatched once, so listeners get two
     * events.
     */
    private Listener optionsListener = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            LicenseManager.this.refreshUnlocked();
            changes.dispatch(null);
        }
    };

    public EventDispatcher changes = new EventDispatcher<>();

    public LicenseManager() {
    }

    /**
     * Must run once before `unlocked` means anything; the listener added here is the one that
     * keeps it current afterwards.
     */
    public void start() {
        Options.getRead().onChange.add(this.optionsListener);
        this.refreshUnlocked();
    }

    public boolean isUnlocked() {
        return this.unlocked;
    }

    public boolean isLocked() {
        return !this.isUnlocked();
    }

    /** The full version can be bought: the licence is locked and the build is sold through a store. */
    public boolean canBuyFullVersion() {
        return isLocked() && isStoreBuild();
    }

    public boolean isStoreBuild() {
        return AppConfig.isFreeEdition() && (BuildInfo.store == AppConfig.Store.PLAY_STORE || BuildInfo.store == AppConfig.Store.BETA);
    }

    public int getTrialDaysLeft() {
        if (isUnlocked()) return -1;
        return -1;
    }

    /**
     * Active only while `elapsed` is in 0..7 inclusive. An unset start of 0 gives -1 and is never
     * active. An elapsed value of 3 gives 7 - 3 = 4 and is active; a value of 8 gives -1 and is
     * not.
     */
    public boolean isTrialActive() {
        long elapsed = this.getTrialElapsed();
        return elapsed >= 0L && 7L - elapsed >= 0L;
    }

    private long getTrialElapsed() {
        long trialStart = TrialSettings.getTrialStart();
        return trialStart == 0L ? -1 : TimeUtils.diffDays(TimeUtils.getNow(), trialStart);
    }

    public void startTrial() {
        TrialSettings.setTrialStart(TimeUtils.getNow());
    }

    /**
     * The `UNLIMITED` edition is always unlocked; other editions ask the analytics task. `changes`
     * fires only when the stored flag actually flips.
     */
    public void refreshUnlocked() {
        boolean unlocked;
        if (AppConfig.edition == AppConfig.Edition.UNLIMITED) {
            unlocked = true;
        }
		else {
            unlocked = Host.getInstance().getAnalytics().getTask().isUnlocked();
        }
		if (this.unlocked != unlocked) {
            this.unlocked = unlocked;
            this.changes.dispatch(null);
        }
    }
}
