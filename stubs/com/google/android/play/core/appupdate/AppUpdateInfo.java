// Stand-in for Play Core in-app updates (not served as a jar).
package com.google.android.play.core.appupdate;

public final class AppUpdateInfo {
    private final int availability;
    private final int installStatus;

    public AppUpdateInfo(int availability, int installStatus) {
        this.availability = availability;
        this.installStatus = installStatus;
    }

    public int updateAvailability() {
        return availability;
    }

    public int installStatus() {
        return installStatus;
    }

    /**
     * The updateType argument is ignored here, while Play Core answers for each update type
     * separately.
     */
    public boolean isUpdateTypeAllowed(int updateType) {
        return availability == com.google.android.play.core.install.model.UpdateAvailability.UPDATE_AVAILABLE;
    }
}
