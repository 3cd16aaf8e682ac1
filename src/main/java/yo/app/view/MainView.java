/*
 * Gives the main screen's parts one access point by reading through the ViewHolder and
 * AppController it was given. Each getter asks them again on every call, so the results follow the
 * holder's current container, hud and component.
 */
package yo.app.view;

import app.AppController;
import rs.lib.display.Stage;
import yo.app.hud.HeaderSlidingPanel;
import yo.app.hud.LandscapeHud;
import yo.lib.gl.stage.YoStage;

/**
 * The landscape view of the main screen: the YoStage drawn on the surface, under the hud. Made by
 * ViewHolder.createMainView once the surface's stage exists.
 */
public class MainView {
    private final ViewHolder holder;
    private final AppController app;
    public YoStage yoStage;

    public MainView(ViewHolder holder, AppController app) {
        this.holder = holder;
        this.app = app;
    }

    /** The root stage of the surface. */
    public Stage getStage() {
        return holder.getContainer();
    }

    public LandscapeHud getHud() {
        return holder.currentView;
    }

    public HeaderSlidingPanel getHeaderPanel() {
        // Answers null when no hud is current instead of throwing.
        return holder.currentView == null ? null : holder.currentView.getHeader();
    }

    /** The animation of the displayed time (the time bar's scrubbing). */
    public TimeController getMomentAnimator() {
        return app.getViewController();
    }

    /** Asks for a new frame. */
    public void invalidate() {
        // With no component there is nothing to render into, so the request is dropped.
        if (holder.component != null) holder.component.requestRender();
    }
}
