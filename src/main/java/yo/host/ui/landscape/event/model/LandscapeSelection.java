/*
 * Mutable holder pairing a permission request's code, permission and message with its callback.
 */
package yo.host.ui.landscape.event.model;

import app.PermissionCallback;

public class LandscapeSelection {

    public int requestCode;

    public String permission;

    public String message;

    public PermissionCallback callback;

    public boolean isSelected = true;

}
