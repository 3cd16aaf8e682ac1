/*
 * Shows a blue bulb sprite whose brightness pulses while active. The constructor subscribes a
 * listener to the frame clock's tick event, and setActive adds or removes that subscription and
 * toggles visibility. On each tick the listener sets a multiply color transform from the wall
 * clock.
 */
package yo.app.badge;

import rs.lib.core.color.ColorTransform;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.gl.sprite.SpriteAtlas;
import rs.lib.texture.TextureSprite2;
import rs.lib.time.FrameClock;

import yo.lib.gl.GlResources;

public class IdeaBulbWidget {
    private static int STATE_IDLE = 1;
    private static int STATE_GLOW = 2;
    private FrameClock ticker;
    public TextureSprite2 bulb;
    private int state = STATE_IDLE;
    private boolean active = true;

    public IdeaBulbWidget(FrameClock ticker) {
        this.ticker = ticker;
        SpriteAtlas atlas = GlResources.getInstance().uiAtlas;
        bulb = new TextureSprite2(atlas.getRegion("idea-bulb"));
        bulb.setColorLight(0x1577c3);
        state = STATE_GLOW;
        startPulse();
    }

    public void setActive(boolean value) {
        if (active != value) {
            active = value;
            if (active) startPulse(); else stopPulse();
            bulb.setVisible(value);
            // Runs one pulse step at once with a null event, which onPulse does not read, so the
            // color is set without waiting for a tick.
            pulseListener.onEvent(null);
        }
    }

    private void startPulse() {
        ticker.tickEvent.add(pulseListener);
    }

    private void stopPulse() {
        ticker.tickEvent.remove(pulseListener);
    }

    private Listener pulseListener = new Listener() {
        @Override
        public void onEvent(Object event) {
            onPulse((Event)event);
        }

        public void onPulse(Event event) {
            float deltaTime = ticker.deltaTime;
            if (state == STATE_GLOW) {
                // A two-second triangle wave. At 0 ms into the cycle a is 0.55; by 1000 ms it
                // falls to 0.2, and then it climbs back.
                float a = (float)(0.7f * Math.abs(((float)(System.currentTimeMillis() % 2000)) / 2000 - 0.5) + 0.2f);
                float[] ct = bulb.requestColorTransform();
                ColorTransform.setMultiply(ct, 0x1577c3, a);
                bulb.applyColorTransform();
            }
        }
    };
}
