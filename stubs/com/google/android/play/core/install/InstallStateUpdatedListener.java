// Stand-in for Play Core in-app updates (not served as a jar).
package com.google.android.play.core.install;

public interface InstallStateUpdatedListener {
    void onStateUpdate(InstallState state);
}
