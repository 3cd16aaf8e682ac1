/*
 * Presents a rewarded video source with closed, loaded, load-error and rewarded dispatchers that
 * nothing here fires; pause, resume, showAd and load are empty.
 */
package yo.app.view.ads;

import rs.lib.event.EventDispatcher;

import app.AppController;

public class RewardedVideoOwner {

    public EventDispatcher onAdClosed = new EventDispatcher<>();
    public EventDispatcher onAdLoaded = new EventDispatcher<>();
    public EventDispatcher onAdLoadError = new EventDispatcher<>();
    public EventDispatcher onRewarded = new EventDispatcher();

    public RewardedVideoOwner(AppController app) {
    }

    public void dispose() {

    }

    public void pause() {
    }

    public void resume() {
    }

    public void showAd() {
    }

    public void load() {
    }

    public boolean isLoaded() {
        return true; // hack
    }

    public boolean isLoading() {
        return false;
    }

    /**
     * RewardedVideoWithFallbackController passes this to finish when the video closes, so a close
     * counts as success.
     */
    public boolean isRewarded() {
        return true;
    }
}
