/*
 * Shows renderer statistics and memory figures in a text view while the FPS debug option is on.
 * start() finds the view, subscribes to option changes and applies the current setting. Each
 * change is deferred through the current controller and re-applies the setting unless stop() has
 * marked the overlay disposed. While visible, statsUpdater is installed as the renderer's frame
 * callback: it copies fps, batch and sprite counts into fields and posts textUpdater to the engine
 * handler, which formats them with memory totals into the view.
 */
package yo.app.view;

import android.view.View;
import android.widget.TextView;

import rs.lib.Engine;
import rs.lib.defer.ControllerRegistry;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.util.ByteBufferUtil;

import yo.activity.MainFragment;
import app.R;
import app.view.AppSurfaceView;
import yo.host.settings.HostDebugOptions;
import yo.lib.model.repository.Options;

public class FpsOverlay {
    private TextView textView;

    /**
     * Reacts to read-option changes by re-checking whether the overlay should be shown.
     */
    private Listener optionsListener = new Listener() {
        @Override
        public void onEvent(Object e) {
            handleEvent((Event)e);
        }

        public void handleEvent(rs.lib.core.event.Event e) {
            // The update is deferred rather than run inline, and the disposed check keeps a
            // callback queued before stop() from touching the view after it.
            ControllerRegistry.instance.currentController().callSoon(() -> {
                if (!disposed) {
                    FpsOverlay.this.updateVisibility();
                }
                return null;
            });
        }
    };
    /**
     * Set by stop() and never cleared, so a restarted overlay still ignores option changes.
     */
    private boolean disposed;

    public FpsOverlay(MainFragment activity) {
        this.activity = activity;
    }

    public void start() {
        // Needs the fragment's view to exist; until then textView is null, and statsUpdater checks
        // for that before posting.
        textView = activity.getView().findViewById(R.id.fpsTextView);
        Options.getRead().onChange.add(optionsListener);
        updateVisibility();
    }


    public void stop() {
        disposed = true;
        Options.getRead().onChange.remove(optionsListener);
    }

    private void updateVisibility() {
        AppSurfaceView view = activity.getAppViewController().getView().component;
        boolean value = HostDebugOptions.isFpsVisible();
        // With no renderer yet, only the view's visibility changes; the frame callback is
        // installed on a later option change.
        if (view.renderer != null) {
            view.renderer.frameCallback = value ? statsUpdater : null;
        }
        Engine.getInstance().getHandler().post(() -> {
            textView.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
        });

    }

    /**
     * Installed as the renderer's frameCallback; it only copies counters and leaves formatting to
     * textUpdater on the engine handler.
     */
    private Runnable statsUpdater = new Runnable() {
        public void run() {
            AppSurfaceView view = activity.getAppViewController().getView().component;
            fps = view.renderer.getFps();
            drawCount = view.renderer.getBatchCount();
            quadCount = view.renderer.getSpriteCount();
            if (textView != null) {
                Engine.getInstance().getHandler().post(textUpdater);
            }

        }
    };

    Runnable textUpdater = new Runnable() {
        public void run() {
            if (activity != null
                    && activity.getAppViewController() != null
                    && activity.getAppViewController().getView() != null) {
                AppSurfaceView view = activity.getAppViewController().getView().component;
                // The renderer can be absent even when the view chain exists, and then the text is
                // left as it was.
                if (view.renderer == null) return;
                textBuilder.setLength(0);
                textBuilder.append("FPS: "); textBuilder.append(fps); textBuilder.append("\n");
                textBuilder.append("Draw count: "); textBuilder.append(drawCount); textBuilder.append("\n");
                textBuilder.append("Quad count: "); textBuilder.append(quadCount); textBuilder.append("\n");
                // Each term is cut to whole megabytes before subtracting: total 67,633,152 B gives
                // 64, free 20,971,520 B gives 20, so used is 44, shown as 44.0;
                // floor-to-hundredths leaves these whole numbers unchanged.
                double memoryUsed = Runtime.getRuntime().totalMemory() / (1024 * 1024) - Runtime.getRuntime().freeMemory() / (1024 * 1024);
                double memoryTotal = Runtime.getRuntime().maxMemory() / (1024 * 1024);

                textBuilder.append("Memory: "); textBuilder.append(Math.floor(memoryUsed * 100) / 100); textBuilder.append("/");
                textBuilder.append(Math.floor(memoryTotal * 100) / 100); textBuilder.append(" MB");textBuilder.append("\n");
                textBuilder.append("Native: "); textBuilder.append(ByteBufferUtil.getUsedMemory() / (1024 * 1024)); textBuilder.append(" MB"); textBuilder.append("\n");
                textBuilder.append("App Texture Manager: "); textBuilder.append("" + view.renderer.getMemoryUsage()); textBuilder.append(" MB"); textBuilder.append("\n");
                // Adds the renderer's memory figure, native buffer megabytes and the heap's total
                // (not used) megabytes.
                textBuilder.append("Total: "); textBuilder.append(Math.floor(view.renderer.getMemoryUsage() + ByteBufferUtil.getUsedMemory() / (1024 * 1024) + Math.floor((Runtime.getRuntime().totalMemory() / (1024 * 1024)))) * 100 / 100); textBuilder.append(" MB");
                // Copies into the reused char array so setText can take a range instead of a new
                // String.
                textBuilder.getChars(0, textBuilder.length(), textChars, 0);
                if (textView != null) textView.setText(textChars, 0, textBuilder.length());
            }
        }
    };

    private MainFragment activity;
    /**
     * Written by statsUpdater and read later by textUpdater, so the text shows the counts from the
     * most recent frame callback.
     */
    private int fps = 0;
    private int drawCount = 0;
    private int quadCount = 0;
    private StringBuilder textBuilder = new StringBuilder();
    private char[] textChars = new char[128];
}
