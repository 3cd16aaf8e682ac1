/*
 * Wraps another GLSurfaceView.Renderer and forwards its three callbacks to it, but only while a
 * single flag is on.
 */
package rs.lib.gl;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Tools for a GL view that one renderer draws alone.
 */
public final class RenderTools {
	/**
	 * Holds only the nested Renderer, so it is never instantiated.
	 */
	private RenderTools() {
	}

	/**
	 * The sole renderer of a GL view. Its callbacks run on the view's GL thread; it draws only
	 * while enabled, so a view that is being torn down stops touching its scene at once.
	 */
	public static class Renderer implements GLSurfaceView.Renderer {
		private final GLSurfaceView.Renderer target;
		/**
		 * Volatile because setEnabled may be called from a thread other than the GL thread that
		 * reads the flag in every callback; a callback skipped while disabled is not replayed when
		 * the renderer is enabled again.
		 */
		private volatile boolean enabled = true;

		public Renderer(GLSurfaceView.Renderer target) {
			this.target = target;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		public boolean isEnabled() {
			return enabled;
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			if (enabled) target.onSurfaceCreated(gl, config);
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			if (enabled) target.onSurfaceChanged(gl, width, height);
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			if (enabled) target.onDrawFrame(gl);
		}
	}
}
