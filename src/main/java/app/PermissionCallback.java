/*
 * Receives the int results of a permission check or request, one per requested permission.
 */
package app;

abstract public class PermissionCallback {
    abstract public void onPermissionResult(int[] result);
}
