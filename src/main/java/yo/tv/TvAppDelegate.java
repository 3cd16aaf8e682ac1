/*
 * Connects the shared app controller to the TV fragment. Permission requests and storage checks go
 * to the TvFragment given to the constructor, and every command opens the store page. The inner
 * camera controller keeps a fixed parallax offset and pushes it to the stage on the GL thread. It
 * does this only once both the stage controller and the thread controller exist.
 */
package yo.tv;

import app.AppController;
import app.PermissionCallback;
import rs.lib.thread.GlThreadController;
import yo.host.skin.YoStageController;
import yo.lib.gl.stage.YoStage;
import yo.host.ui.StoreLauncher;

public class TvAppDelegate extends AppController {
	/**
	 * The stored fragment is a TvFragment, which the permission methods below rely on when they
	 * cast it back.
	 */
	public TvAppDelegate(TvFragment fragment) {
		super(fragment.getActivity(), "tvApp");
		this.fragment = fragment;
	}

	@Override
	protected void onPreloadComplete() {
	}

	@Override
	public void requestPermissions(String[] permissions, PermissionCallback callback) {
		((TvFragment) fragment).requestPermissions(permissions, callback);
	}

	@Override
	public void checkPermissions(PermissionCallback callback) {
		((TvFragment) fragment).requestStoragePermission(callback);
	}

	@Override
	public void handleCommand(int role) {
		// The role is not inspected, so every command leads to the store page.
		StoreLauncher.openStorePage(fragment.getActivity());
	}

	private final CameraController cameraController = new CameraController();

	/**
	 * The camera keeps its offset until the screen has finished its start.
	 */
	public boolean isCameraLocked() {
		// Stays true until the controller reports that it is initialized.
		return !isInitialized();
	}

	public CameraController getCameraController() {
		return cameraController;
	}

	/**
	 * A TV has no tilt sensor: the landscape's parallax camera is turned by a fixed offset instead.
	 */
	public class CameraController {
		private float offset;

		/**
		 * The offset is stored before the availability checks, so getOffset reflects the value
		 * even when no stage exists yet. The queued task reads the field rather than the argument,
		 * so if several calls queue up before the GL thread runs them, each applies the latest
		 * offset.
		 */
		public void setOffset(float value) {
			offset = value;
			YoStageController stageController = getStageController();
			GlThreadController thread = getThreadController();
			if (stageController == null || thread == null) return;
			YoStage stage = stageController.getStageRef();
			if (stage == null) return;
			thread.callSoon(() -> {
				stage.setParallaxRotation(offset, 0);
				return null;
			});
		}

		public float getOffset() {
			return offset;
		}
	}
}
