/*
 * Plays town-clock chimes that follow the stage moment. A one-second timer polls the moment's
 * local time only while playback is on and the moment is live. Both moment changes and setPlay
 * re-run validateLiveMode, which starts or stops that timer. When exactly one new minute has
 * arrived, the hour, half-hour or quarter-hour chime plays. Hour chimes run as a ChimesScript that
 * calls back into startSound and getTicker, and a new hour chime cancels the previous script.
 * Every sound comes from a pool built on the sound manager.
 */
package yo.lib.sound.town;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.sound.DebugFactory;
import rs.lib.sound.DebugLabel;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtils;
import rs.lib.time.FrameClock;

import yo.lib.gl.stage.model.YoStageModel;

public class TownClockSoundController {
    private Moment myMoment;
    private DebugLabel myPool;
    private FrameClock myTicker;
    private ChimesScript myChimesScript;
    private RsTimer myLiveTimer;
    private boolean myIsPlay = false;
    /**
     * -1 marks that no minute has been seen yet, so the first poll only records a baseline and
     * plays nothing.
     */
    private long myLastMinuteCount = -1;
    public float volumeFactor = 1;
    private Listener<Event> onMomentChange = e -> validateLiveMode();

    private Listener<Event> liveTick = e -> reflectLiveTime();

    public TownClockSoundController( DebugFactory soundManager, YoStageModel stageModel) {
        myMoment = stageModel.moment;
        myTicker = stageModel.ticker;
        myMoment.onChange.add(onMomentChange);
        myLiveTimer = new RsTimer(1000);
        myPool = new DebugLabel(soundManager);

        validateLiveMode();
    }


    public void dispose() {
        if(myChimesScript != null) {
            myChimesScript.cancel();
            myChimesScript = null;
        } 
        myPool.release();
        myPool = null;
        // The tick listener is attached only while the timer runs, so it is removed only in that
        // case.
        if(myLiveTimer.isRunning()) myLiveTimer.getTickSignal().remove(liveTick);
        myLiveTimer = null;
        myMoment.onChange.remove(onMomentChange);
        myMoment = null;
    }
    
    private void validateLiveMode() {
        boolean isLiveTimerNeeded = myMoment.isLive() && myIsPlay;
        if(myLiveTimer.isRunning() != isLiveTimerNeeded)
        {
            myLiveTimer.setRunning(isLiveTimerNeeded);
            if(isLiveTimerNeeded) {
                myLiveTimer.getTickSignal().add(liveTick);
                // Polling at once records the baseline minute when live mode starts, rather than a
                // second later.
                reflectLiveTime();
            } else {
                myLiveTimer.getTickSignal().remove(liveTick);
            }
        }
    }

    private void reflectLiveTime() {
        long minuteCount = TimeUtils.getMinutesSinceEpoch(myMoment.getCurrentLocalTime());
        if(myLastMinuteCount == minuteCount) return;
        if(myLastMinuteCount != -1) {
            long elapsedMinutes = minuteCount - myLastMinuteCount;
            // Only a step of exactly one minute chimes, so jumps of several minutes or backwards
            // moves set the new baseline silently.
            boolean isSequnce = elapsedMinutes == 1;
            if(isSequnce) {
                int minute = (int)(minuteCount % 60);
                // Example: minuteCount 1500 gives minute 1500 % 60 = 0 and hour (1500 / 60) % 24 =
                // 25 % 24 = 1, so playHour(1) runs.
                int hour = (int)((minuteCount / 60f) % 24);
                if(minute % 60 == 0) playHour(hour); else
                    if(minute == 30) playHalfHour(); else
                        if(minute == 15 || minute == 45) playQuaterHour();
            }
        }
        myLastMinuteCount = minuteCount;
    }

    public void playHour(int hour) {
        if(myChimesScript != null) myChimesScript.cancel();
        myChimesScript =  new ChimesScript(this);
        // Converts to a 12-hour strike count: hour 0 and hour 12 both give 12 strikes, and hour 20
        // gives 8.
        int count = hour % 12;
        if(count == 0) count = 12;
        myChimesScript.strikeCount = count;
        myChimesScript.melodyName = null;
        // At noon and at 20:00, a 2000 ms melody plays before the strikes.
        if(hour == 12 || hour == 20) {
            myChimesScript.melodyName = "chimes_melody";
            myChimesScript.melodyMs = 2000;
        }

        myChimesScript.start();
        // The current play state is passed to the new script right after it starts.
        myChimesScript.setPlay(myIsPlay);
    }

    private void playHalfHour() {
        startSound("chimes_half_hour");
    }

    private void playQuaterHour() {
        startSound("chimes_quarter_hour");
    }

    public void playCuckoo() {
        startSound("cuckoo_chime_1", 1);
    }

    public void setPlay(boolean isPlay) {
        // Returning early on an unchanged value keeps the pool and the script from being toggled
        // again.
        if(myIsPlay == isPlay) return;
        myIsPlay = isPlay;
        validateLiveMode();
        myPool.setEnabled(isPlay);
        if(myChimesScript != null) {
            myChimesScript.setPlay(myIsPlay);
        }
    }

    public void startSound(String soundId) {
        startSound(soundId, 1);
    }

    public void startSound(String soundId, float volume) {
        DebugLabel.Sound sound = myPool.loadSound("yolib/" + soundId);
        sound.loop = 0;
        sound.pan = 0;
        // Volume is halved and scaled by volumeFactor, then clamped to 0..1. For example, volume 1
        // with factor 1 gives 0.5, and factor 3 gives 1.5, which clamps to 1.
        sound.volume = Math.min(1, Math.max(0, volume * 0.5f * volumeFactor));
        sound.play();
    }

    public FrameClock getTicker() {
        return myTicker;
    }
}
