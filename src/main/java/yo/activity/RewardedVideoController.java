package yo.activity;

import app.AppController;
import app.PermissionCallback;
import yo.app.view.ads.RewardedVideoOwner;

/**
 * Bridges AppController calls to MainFragment and owns the rewarded video instance.
 */
public class RewardedVideoController extends AppController {
    private RewardedVideoOwner rewardedVideo;

    public RewardedVideoController(MainFragment fragment) {
        super(fragment.getActivity(), "app");
        this.fragment = fragment;
    }

    @Override
    public void dispose() {
        super.dispose();
        // The fragment is cleared before the video is disposed, so later callbacks must not expect
        // it.
        this.fragment = null;
        if (this.rewardedVideo != null) {
            this.rewardedVideo.dispose();
            this.rewardedVideo = null;
        }
    }

    @Override
    protected void onPrepareContent() {
    }

    @Override
    public void requestPermissions(String[] permissions, PermissionCallback callback) {
        ((MainFragment)this.fragment).requestPermissions(permissions, callback);
    }

    @Override
    public void setPermissionCallback(PermissionCallback permissionCallback) {
        ((MainFragment)this.fragment).setPermissionCallback(permissionCallback);
    }

    @Override
    public void onRoleChanged(int newRole) {
        ((MainFragment)this.fragment).handleBillingEvent(newRole);
    }

    /**
     * Creates the video owner lazily, once; later calls return the same instance until dispose.
     */
    public RewardedVideoOwner onHostReady() {
        if (this.rewardedVideo == null) {
            this.rewardedVideo = new RewardedVideoOwner(this);
        }

        return this.rewardedVideo;
    }
}
