package yo.lib.gl.town.house;

import rs.lib.AppLog;
import rs.lib.event.EventDispatcher;
import rs.lib.time.TimeUtils2;
import rs.lib.time.TimerEvent;

public class RoomLight {
	/**
	 * Maximum luminance at which the selection state of a light is applied.
	 * Randomised dark limits of rooms do not exceed this value either.
	 */
	public static final float MAX_DARK_LUMINANCE = 0.7f;
	
		
	/**
	 * Global time in hours for this room light.
	 * @default 0f
	 */
	public float time;
	
	
	/**
	 * Time of sleep when lights are turned off. Time should be in range {0..24}<br/>
	 * <b>Note:</b>when both sleep and wake times are set and time is in sleep range, the light is turned off regardless the expectance of people being at home.<br/>
	 */
	public float timeSleep;
	
	/**
	 * Time of wake after which lights may be turned on again. Time should be in range {0..24}<br/>
	 * <b>Note:</b>when both sleep and wake times are set and time is in sleep range, the light is turned off regardless the expectance of people being at home.<br/>
	 */
	public float timeWake;

	/**
	 * Dispatched when on is changed or when the selection state is applied.
	 */
	public EventDispatcher onSwitch;
	
	public boolean on;
	
	/**
	 * flag to keep lights on even when dark is false
	 * @default false
	 */
	public boolean debugOn;
	
	/**
	 * The brightness limit for lights to go on.<br/>
	 * Being above this value lights turned off. Lights also turned off during sleep time.
	 * @default 0.5
	 */
	public float luminanceDark;
	private Room myRoom;
	
	/**
	 * When true the sleep range is ignored.
	 */
	public boolean noSleep;
	
	/**
	 * When true means that this room is currently used and lights on.
	 */
	private boolean myVisited;
	private float myVisitedChance;

	// record stuff for calculating periods of visited = on/off
	private long myVisitedMaxPeriodMs;
	private long myVisitedSwitchMs;
	private TimerEvent myVisitedSwitchEvent;
	private boolean myDark;
	private boolean mySleep;
	private boolean mySelected;
	private boolean myIsSelectionSet;

	public RoomLight(Room room) {
		onSwitch = new EventDispatcher();
		on = false;
		debugOn = false;
		luminanceDark = 0.5f;
		noSleep = false;
		myVisited = true;
		myVisitedChance = Float.NaN;
		myVisitedMaxPeriodMs = -1;
		myVisitedSwitchMs = -1;
		myVisitedSwitchEvent = null;
		mySelected = false;
		myIsSelectionSet = false;
		myRoom = room;
	}

	public void update() {
		boolean value = false;
		if (time < 0 || time > 24 || Float.isNaN(time)) {
			AppLog.logSevere("RoomLight.update(), time is out of range, value=" + time);
		}
		if (timeSleep < 0 || timeSleep > 24) {
			AppLog.logSevere("RoomLight.update(), timeSleep is out of range, value=" + timeSleep);
		}
		if (timeWake < 0 || timeWake > 24) {
			AppLog.logSevere("RoomLight.update(), timeWake is out of range, value=" + timeWake);
		}
		float luminance = myRoom.getHouse().getLuminance();
		myDark = luminance < luminanceDark;
		// Sleep applies only when both wake and sleep times are set (not NaN); a NaN time means no
		// sleep range, and noSleep skips the range test.
		mySleep = !noSleep && !Float.isNaN(timeWake) && !Float.isNaN(timeSleep) && TimeUtils2.isInRange(time, timeSleep, timeWake);
		if (myDark && !mySleep && myVisited || debugOn) {
			value = true;
		}
		// Selection overrides dark, sleep, visited and debugOn only while luminance is at most
		// MAX_DARK_LUMINANCE; onSwitch fires here on every update, even when on does not change.
		if(myIsSelectionSet && luminance <= MAX_DARK_LUMINANCE) {
			value = mySelected;
			onSwitch.dispatch(null);
		}

		// A second dispatch follows when the value actually flips, so listeners can receive two
		// events in one update.
		if (on != value) {
			on = value;
			onSwitch.dispatch(null);
		}

		// Runs after the dark and sleep flags are refreshed, since the timer decision reads them.
		updateVisitedTimer();
	}

	public void setVisitedStyle(float chance, long maxPeriodMs) {
		if (chance < 0 || chance > 1) {
			AppLog.logSevere("chance is out of bounds, value=" + chance);
		}
		myVisitedChance = chance;
		myVisitedMaxPeriodMs = maxPeriodMs;
		myVisited = Math.random() < myVisitedChance;
		
		randomiseNextVisitedSwitch();
		
		updateVisitedTimer();
	}
	
	private void randomiseNextVisitedSwitch() {
		// Expected stay in the current state scales with that state's probability. Example: chance
		// 0.8, max 60000 ms, visited gives a random delay below 48000 ms, not visited below 12000
		// ms.
		myVisitedSwitchMs = (long) ((myVisited?myVisitedChance:1-myVisitedChance)*myVisitedMaxPeriodMs*Math.random());
	}
	
	private void updateVisitedTimer() {
		boolean isSwitching = isVisitedSwitching();
		// Acts only when the pending timer and the wanted state disagree; removing the listener is
		// expected to run the event with canceled set, which clears the reference.
		if(myVisitedSwitchEvent != null != isSwitching) {
			if(isSwitching) {
				scheduleNextVisitedSwitch();
			}
			else {
				myRoom.getHouse().getTicker().getQueue().removeEvent(myVisitedSwitchEvent);
			}
		}
	}
	
	private void scheduleNextVisitedSwitch() {
		if(myVisitedSwitchEvent != null)
			return;
		myVisitedSwitchEvent = myRoom.getHouse().getTicker().getQueue().addEvent(new TimerEvent(myVisitedSwitchMs) {
			@Override
			public void run(boolean canceled) {
				// The visited flag flips even when canceled, so cancelling also changes state;
				// update is skipped then and for disposed rooms.
				RoomLight.this.myVisitedSwitchEvent = null;
				RoomLight.this.myVisited = !RoomLight.this.myVisited;
				if(!canceled && !RoomLight.this.myRoom.isDisposed()) {
					RoomLight.this.randomiseNextVisitedSwitch();
					RoomLight.this.update();
				}
			}
		});
	}
	
	private boolean isVisitedSwitching() {
		// A chance of 1 keeps the room visited for good; a NaN chance never switches because NaN <
		// 1 is false.
		return myDark && !mySleep && myVisitedChance < 1;
	}

	/**
	 * Allows to set selection state. A selected light is turned on and an unselected one is turned off
	 * while luminance is not above MAX_DARK_LUMINANCE.
	 * Selection is ignored when luminance > MAX_DARK_LUMINANCE.
	 */
	public void setSelected(boolean selected) {
		// Once set, selection stays in force; there is no way here to clear it.
		myIsSelectionSet = true;
		mySelected = selected;
		update();
	}

	public boolean isDark() {
		return myDark;
	}
}
