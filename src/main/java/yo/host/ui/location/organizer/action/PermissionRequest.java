/*
 * Immutable pair of permission names and callback; the array is kept by reference, so later
 * changes to it show through here.
 */
package yo.host.ui.location.organizer.action;

import app.PermissionCallback;

/**
 * Asks the screen that hosts the organizer for permissions; the callback gets the results.
 */
public class PermissionRequest {
    public final String[] permissions;
    public final PermissionCallback callback;

    public PermissionRequest(String[] permissions, PermissionCallback callback) {
        this.permissions = permissions;
        this.callback = callback;
    }
}
