/*
 * Delays a guide's launch until a 5000 ms timer ticks, unless startImmediately makes onStart
 * launch at once. The timer runs only while the inherited paused flag is off, and onStop and
 * onResume re-check this until launch. Each view touch restarts the timer, so launch comes 5 s
 * after the last touch. Subclasses implement launch, which runs once, and onFinish stops the
 * timer.
 */
package yo.activity.guide;

import rs.lib.core.BuildFlags;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;

public abstract class TimedGuide extends Guide {
    private RsTimer timer;
    public boolean startImmediately;
    private boolean launched;

    public TimedGuide(GuideController controller) {
        super(controller);
    }

    @Override
    protected void onDispose() {
    }

    @Override
    protected void onStart() {
        debugLog += "doStart(), paused=" + paused + "\n";
        if (this.startImmediately) {
            launched = true;
            launch();
            return;
        }

        this.updateTimer();
    }

    @Override
    protected void onFinish() {
        debugLog += "doFinish(), myTimer=myTimer\n";
        if (timer != null) {
            this.timer.stop();
            this.timer.getTickSignal().remove(this.timerListener);
            this.timer = null;
        }
    }

    @Override
    protected void onStop() {
        debugLog += "doPaused(), myTimer=" + this.timer + "\n";
        if (!launched) {
            this.updateTimer();
        }
    }

    @Override
    protected void onResume(){
        debugLog += "doResumed(), launched=" + launched + ", myTimer=" + this.timer + "\n";
        if (!launched) {
            this.updateTimer();
        }
    }

    private void updateTimer() {
        // With no timer and not paused, a timer is created and started. When paused with a running
        // timer, that timer is stopped and dropped. The other two cases change nothing.
        boolean timerShouldRun = this.timer == null ||  !this.timer.isRunning();
        if (paused != timerShouldRun) {
            if (timerShouldRun) {
                // Throws if a stopped timer is still held while unpaused.
                if (this.timer != null) throw new IllegalStateException("myTimer is already created");
                this.timer = this.createTimer();
                this.timer.getTickSignal().add(timerListener);
                this.timer.start();
            }
            else if (timer != null) {
                this.timer.getTickSignal().remove(this.timerListener);
                this.timer.stop();
                this.timer = null;
            }
        }
    }

    private RsTimer createTimer() {
        return new RsTimer(5000L, 1);
    }

    @Override
    protected void onViewTouch() {
        debugLog += "doViewTouch(), myTimer=" + this.timer + ", myIsLaunched=" + launched + ", paused=" + getController().isPaused() + "\n";
        // Before launch and while unpaused, stopping and then starting restarts the countdown. A
        // missing timer throws only when profiling is enabled.
        if (!(launched || paused)) {
            if (this.timer == null) {
                if (BuildFlags.profilingEnabled) {
                    throw new RuntimeException("myTimer is null. this=" + this + ", myIsDisposing=" + disposing
                     + ", myIsCancelled=" + this.cancelled + ", myIsRunning=" + this.running + "\nlog..." + debugLog);
                }
                return;
            }
            timer.stop();
            timer.start();
        }
    }

    private final Listener timerListener = new Listener() {
        @Override
        public void onEvent(Object event) {
           handleEvent((Event)event);
        }

        public void handleEvent(Event e) {
            // Ticks while paused are ignored, and a second tick after launch throws, so launch
            // runs at most once.
            if (!paused) {
                if (launched) {
                    throw new IllegalStateException("Already launched, log...\n" + debugLog);
                }
                launched = true;
                launch();
            }
        }
    };

    protected String debugLog = "";

    protected abstract void launch();
}
