/*
 * Checks a set of runtime permissions and, if any is missing, asks the system for them through the
 * owning fragment or activity, parking the callback under its request code. The owner must forward
 * onRequestPermissionsResult here, which hands the grant array to the parked callback and frees
 * the code. Which of fragment and activity is set depends on the constructor used.
 */
package app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;

public class PermissionRequester {
    private Fragment fragment;
    private Activity activity;
    /**
     * Holds callbacks that wait for a system answer, keyed by request code, with at most one per
     * code.
     */
    private SparseArray<PermissionCallback> pendingCallbacks = new SparseArray<PermissionCallback>();

    public PermissionRequester(Fragment fragment) {
        this.fragment = fragment;
    }

    public PermissionRequester(Activity activity) {
        this.activity = activity;
    }

    /**
     * Release clears and nulls the pending map, so the object must not be used for requests or
     * results afterwards.
     */
    public void release() {
        this.fragment = null;
        this.activity = null;
        this.pendingCallbacks.clear();
        this.pendingCallbacks = null;
    }

    @TargetApi(23)
    public void requestPermissions(int requestCode, String[] permissionList, PermissionCallback callback) {
        int[] result = new int[permissionList.length];
        boolean granted = true;

        for(int i = 0; i < permissionList.length; i++) {
            String permissionName = permissionList[i];
            Activity a = this.activity != null ? this.activity : this.fragment.getActivity();
            result[i] = androidx.core.content.ContextCompat.checkSelfPermission(a, permissionName);
            // Zero is PackageManager.PERMISSION_GRANTED, and granted stays true only if every
            // check returned it: for example, results {0, -1} give false.
            granted = granted && result[i] == 0;
        }

        if (granted) {
            // When all permissions are already granted, the callback runs right away with the
            // check results and nothing is stored.
            callback.onPermissionResult(result);
        } else {
            PermissionCallback callbackExists = this.pendingCallbacks.get(requestCode);
            if (callbackExists != null) {
                // A second request on a code that still waits for an answer is rejected, so the
                // first callback is never overwritten.
                throw new IllegalStateException("Permission is already being requested on this code, requestCode=" + requestCode);
            } else {
                this.pendingCallbacks.put(requestCode, callback);
                if (this.fragment != null) {
                    this.fragment.requestPermissions(permissionList, requestCode);
                } else {
                    this.activity.requestPermissions(permissionList, requestCode);
                }
            }
        }
    }

    public void onRequestPermissionsResult(int code, String[] permissionList, int[] grantResult) {
        PermissionCallback callback = this.pendingCallbacks.get(code);
        if (callback == null) {
            throw new IllegalStateException("callback not found for code, requestCode=" + code);
        }

        // The callback is removed before it runs, so it may request again on the same code.
        this.pendingCallbacks.remove(code);
        callback.onPermissionResult(grantResult);
    }

    public Activity getActivity() {
        return this.fragment != null ? this.fragment.getActivity() : this.activity;
    }
}
