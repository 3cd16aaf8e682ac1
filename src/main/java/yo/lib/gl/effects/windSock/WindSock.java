/*
 * Drives an animated wind sock sprite from a wind speed. setWindSpeed stores the speed and
 * reconfigures a DynamicWindSpeedGenerator's base value, radius and interpolation bounds. Each
 * change event from the generator runs reflectWind, which turns the generated value into a
 * rotation and sets the clip's frame rate from the absolute speed. Play state flows from setPlay
 * into the generator and then to the MovieClipPlayer through validateSockPlay. dispose must be
 * called to unhook the generator listener and release the generator and player.
 */
package yo.lib.gl.effects.windSock;

import rs.lib.AppLog;
import rs.lib.core.event.Listener;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.gl.display.MovieClipPlayer;
import rs.lib.texture.AnimatedSprite;
import rs.lib.util.FloatFormatter;

import yo.lib.gl.stage.util.DynamicWindSpeedGenerator;

public class WindSock {

    private DynamicWindSpeedGenerator myWindGenerator;
    /**
     * Kept in a field so dispose can remove the same listener instance it added.
     */
    private Listener onWindGeneratorChange = event -> reflectWind();

    private AnimatedSprite mySockMc;
    private MovieClipPlayer myPlayer;
    /**
     * Starts at 0, so a first setWindSpeed(0) is skipped by the equality check.
     */
    private float myWindSpeed = 0;

    public WindSock(DisplayObjectContainer landscape, AnimatedSprite sockMc) {
        mySockMc = sockMc;
        DynamicWindSpeedGenerator g = new DynamicWindSpeedGenerator();
        myWindGenerator = g;
        g.setFps(25);
        g.onChange.add(onWindGeneratorChange);

        // replace the existing "sock_mc" child with the animated sock
        DisplayObject old = landscape.getChildByName("sock_mc");
        // The sock is inserted at the old child's index, so it keeps the same drawing order; if no
        // child is named "sock_mc", the sock is not added to the landscape.
        if (old != null) {
            int i = landscape.getChildren().indexOf(old);
            landscape.removeChild(old);
            landscape.addChildAt(sockMc, i);
            sockMc.name = "sock_mc";
        }

        if (mySockMc != null) mySockMc.stop();
        myPlayer = new MovieClipPlayer(sockMc);
        myPlayer.setLoop(true);
        myPlayer.setFps((int)(20 / AppLog.logScale));
        // The generator is configured before reflectWind reads its value.
        updateWindGenerator();
        reflectWind();
        validateSockPlay();
    }

    public void dispose() {
        myWindGenerator.onChange.remove(onWindGeneratorChange);
        myWindGenerator.dispose();
        myPlayer.dispose();
    }

    public void setPlay(boolean value) {
        myWindGenerator.setPlay(value);
        validateSockPlay();
    }

    public void setWindSpeed (float value) {
        // NaN is logged and ignored, so the previous speed stays in effect.
        if (Float.isNaN(value)) {
            AppLog.logSevere("Smoke.setWindSpeed(), windSpeed is Float.NaN");
        }
        else {
            if (myWindSpeed != value) {
                myWindSpeed = value;
                updateWindGenerator();
                reflectWind ();
            }
        }
    }

    private void reflectWind () {
        float v = myWindGenerator.getValue();
        // Example: v=5 gives 42.5 and a final 47.5 degrees; v=-5 gives 132.5 degrees; any |v| of
        // about 7.28 or more hits the 90 cap, giving 0 or 180 degrees.
        float rotation = Math.min(90, v*v*1.7f);

        if (v < 0) rotation =  -rotation;

        rotation = 90 - rotation;

        mySockMc.setRotation((float)(rotation*Math.PI / 180));
        // map wind speed of 2..12 to 0..100 fps
        int fps = (int)FloatFormatter.mapRange(Math.abs(myWindSpeed), 2, 12, 0, 100);

        // A speed of 2 maps to 0 fps; in that case the player keeps its previous frame rate
        // instead of being set to 0.
        if (fps != 0) myPlayer.setFps((int)(fps/ AppLog.logScale));

        validateSockPlay();
    }

    private void validateSockPlay() {
        boolean play = myWindGenerator.isPlay();
        myPlayer.setRunning(play);
    }

    private void updateWindGenerator() {
        DynamicWindSpeedGenerator g = myWindGenerator;

        // Example: speed -10 gives base -10, radius 2, w=(10+5)/10=1.5, so vmin=0.375 and
        // vmax=1.5.
        float w = Math.abs(myWindSpeed);

        g.setBaseValue(myWindSpeed);
        g.setRadius(w / 5);

        w = (w + 5) / 10;
        w = Math.abs(w);

        float vmin = w/4;
        float vmax = w;

        g.setInterpolationFunctor(new DynamicWindSpeedGenerator.SimpleInterpolationFunctor(vmin, vmax));
    }



}
