/*
 * Plays a town-clock chime: an optional melody, then a run of hour strikes spaced by strikeDelay
 * milliseconds. doStart either starts the melody and its countdown, or plays the first strike at
 * once, then hooks the tick listener to the host's frame clock. Each tick subtracts the frame
 * delta from whichever timer is active. When the melody timer runs out, the strike timer is armed,
 * and each strike expiry advances the strike index. Once the index passes strikeCount, finish()
 * runs and doFinish unhooks the listener, so strikeCount, melodyName, melodyMs and strikeDelay
 * must be set before start().
 */
package yo.lib.sound.town;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.script.Script;

public class ChimesScript extends Script {
    private static final String STRIKE_SOUND_NAME = "chimes_1_hour";
    private static final float DEFAULT_STRIKE_DELAY = 3000;
    private Listener<Event> tickerTick = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            float dt = myHost.getTicker().deltaTime;
            // The melody plays first, the hour strikes follow once it is over
            if(myMelodyTimer != 0) {
                myMelodyTimer -= dt;
                if(myMelodyTimer <= 0) {
                    myMelodyTimer = 0;
                    // Arming the strike timer here, instead of striking, means the first strike
                    // after a melody comes one full strikeDelay after the melody ends.
                    myStrikeTimer = strikeDelay;
                }
            }
            else if(myStrikeTimer != 0) {
                myStrikeTimer -= dt;
                if(myStrikeTimer <= 0) {
                    myStrikeIndex++;
                    myStrikeTimer = strikeDelay;
                    // Example without a melody and strikeCount 3: doStart strikes with index 1,
                    // expiries bring index 2 and 3 with strikes, and the fourth expiry makes index
                    // 4 > 3, which finishes without a sound.
                    if(myStrikeIndex > strikeCount) {
                        myStrikeTimer = 0;
                        finish();
                    }
                    else {
                        myHost.startSound(STRIKE_SOUND_NAME);
                    }
                }
            }
        }
    };
    private int myStrikeIndex = 0;
    public int strikeCount = 1;
    public String melodyName = null;
    public float melodyMs = 0;
    private float myMelodyTimer = 0;
    public float strikeDelay = DEFAULT_STRIKE_DELAY;
    private float myStrikeTimer = 0;
    private TownClockSoundController myHost;

    public ChimesScript(TownClockSoundController host) {
        myHost = host;
    }

    @Override
    protected void doStart() {
        if(melodyName != null) {
            myMelodyTimer = melodyMs;
            myHost.startSound(melodyName);
        }
        else {
            myStrikeTimer = strikeDelay;
            myStrikeIndex++;
            myHost.startSound(STRIKE_SOUND_NAME);
        }
        myHost.getTicker().tickEvent.add(this.tickerTick);
    }

    @Override
    protected void doFinish() {
        myHost.getTicker().tickEvent.remove(this.tickerTick);
    }
}
