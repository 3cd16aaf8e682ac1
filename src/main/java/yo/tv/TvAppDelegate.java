package yo.tv;

import app.AppController;
import app.PermissionCallback;
import yo.host.ui.StoreLauncher;

/**
 * Connects AppController to a TvFragment and sends permission requests through that fragment.
 */
public class TvAppDelegate extends AppController {
	public TvAppDelegate(TvFragment fragment) {
		super(fragment.getActivity(), "tvApp");
		this.fragment = fragment;
	}

	@Override
	protected void onPrepareContent() {
	}

	@Override
	public void requestPermissions(String[] permissions, PermissionCallback callback) {
		((TvFragment) fragment).requestPermissions(permissions, callback);
	}

	@Override
	public void setPermissionCallback(PermissionCallback callback) {
		((TvFragment) fragment).requestStoragePermission(callback);
	}

	@Override
	public void onRoleChanged(int role) {
		StoreLauncher.open(fragment.getActivity());
	}
}
