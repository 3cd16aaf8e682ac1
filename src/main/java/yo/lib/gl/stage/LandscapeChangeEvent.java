/*
 * An event of type "landscape-change" that carries the previous and new landscape;
 * YoStage.setLandscape fills it in and dispatches it.
 */
package yo.lib.gl.stage;

import rs.lib.core.event.Event;

import yo.lib.gl.stage.landscape.Landscape;

public class LandscapeChangeEvent extends Event {

    public Landscape oldLandscape;

    public Landscape newLandscape;

    public LandscapeChangeEvent() {
        super("landscape-change");
    }
}
