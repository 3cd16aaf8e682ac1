/*
 * Wraps a GLSurfaceView set up for OpenGL ES 2 that draws continuously through a SurfaceRenderer.
 * It turns the renderer's lifecycle signal into a "created" event on its own dispatcher and sets
 * the created flag. release() detaches that listener and disposes the renderer, leaving renderer
 * null, so nothing may use it afterwards.
 */
package yo.skyeraser;

import android.content.Context;
import android.opengl.GLSurfaceView;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.event.EventDispatcher;
import rs.lib.gl.GlView;
import rs.lib.gl.SurfaceRenderer;
import rs.lib.texture.SceneRenderer;

public class SkyEraserView extends GlView {

    public SceneRenderer renderer;

    // Marks the surface as created and forwards the event to this view's listeners.
    private Listener<Event> onCreatedListener = event -> {
        created = true;
        this.listeners.dispatch(new Event("created"));
    };
    private boolean paused = false;
    public EventDispatcher listeners = new EventDispatcher();
    public boolean created = false;

    public SkyEraserView(Context context) {
        super(context);
        // GLSurfaceView needs the client version set before setRenderer, so this call must stay
        // ahead of the renderer setup below.
        setEGLContextClientVersion(2);

        renderer = new SurfaceRenderer(this, "skyeraser");
        renderer.lifecycleEvents.add(onCreatedListener);
        setRenderer(renderer);
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    public void release() {
        // The listener is removed before dispose so a late lifecycle event cannot dispatch
        // "created" from a disposed renderer.
        renderer.lifecycleEvents.remove(onCreatedListener);
        renderer.dispose();
        renderer = null;
    }

    @Override
    public void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        if (paused) {
            paused = false;
        }
        super.onResume();
    }
}
