/*
 * A texture whose pixels come from a file on the appdata server. The constructor installs a
 * builder that creates an AppdataTextureDownloadTask for the server path. It then records usage of
 * that path with the appdata repository, once at construction and again on every half-day tick of
 * the stage. Disposal unsubscribes from the tick and drops the stage reference.
 */
package yo.lib.gl.stage.util;

import rs.lib.Engine;
import rs.lib.core.BuildFlags;
import rs.lib.core.event.Listener;
import rs.lib.display.Stage;
import rs.lib.texture.Texture;

import yo.lib.model.appdata.AppdataRepository;
import yo.lib.model.repository.YoRepository;

public class AppdataBaseTexture extends Texture {
	private final Listener onHalfDayTick = event -> markFileUsage();
	private Stage myStage;
	private final String myServerPath;

	public AppdataBaseTexture(Stage stage, String serverPath) {
		super(stage.getRenderer().getTextureManager());
		myStage = stage;
		myServerPath = serverPath;

		setLoadTaskBuilder(new AppdataTextureDownloadTask.Builder(this, serverPath));

		markFileUsage();
		stage.getHalfDayTickSignal().add(onHalfDayTick);
	}

	@Override
	protected void doDispose() {
		myStage.getHalfDayTickSignal().remove(onHalfDayTick);
		myStage = null;
	}

	private void markFileUsage() {
		// The usage record is queued through the main thread controller's callSoon rather than
		// written directly from the caller.
		Engine.getInstance().mainThreadController.callSoon(() -> {
			String path = myServerPath;
			long age = AppdataRepository.TEXTURE_EXPIRATION_AGE_MS;

			if (BuildFlags.profilingEnabled) {
				// With profiling enabled, a fixed 3600000 ms age is passed instead of the
				// repository's texture expiration age.
				age = 3600000;
			}

			YoRepository.geti().getAppDataRepository().markFileUsage(path, age);
			return null;
		});
	}

	public String getServerPath() {
		return myServerPath;
	}
}
