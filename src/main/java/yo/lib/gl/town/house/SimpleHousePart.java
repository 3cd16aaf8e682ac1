/*
 * Builds a House as a landscape part, lets subclasses fill it with rooms, and keeps room lights
 * and tinting in step with the stage model. On attach and on full model changes it runs
 * reflectDay, reflectTime and updateLight in that order; partial changes run only the steps the
 * delta flags. Room dark limits and wake and sleep hours are re-randomised at most once per model
 * day, tracked by myLastRandomisedDay.
 */
package yo.lib.gl.town.house;

import java.util.ArrayList;

import rs.lib.AppLog;
import rs.lib.FloatRange;
import rs.lib.astro.RiseSetTime;
import rs.lib.core.color.ColorTransform;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.time.TimeUtils;
import rs.lib.util.RandomUtil;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.location.LocationDelta;

public class SimpleHousePart extends LandscapePart {

	/**
	 * Sleep hour is drawn from 20 to 25; values past 24 wrap through % 24 in doRandomiseWakeSleep,
	 * so 24.5 becomes 0.5, a sleep just after midnight.
	 */
	private static final FloatRange LIVING_SLEEP_RANGE = new FloatRange(20f, 25f);
	protected static final float LIVING_ROOM_NO_SLEEP_CHANCE = 0.05f;

	private FloatRange LIVING_WAKE_RANGE = new FloatRange(6f, 10f);
	/**
	 * Date of the day rooms were last randomised; reset to 0 on attach and on a location switch so
	 * the next reflectDay re-randomises the rooms.
	 */
	private long myLastRandomisedDay;

	protected House myHouse;
	private float[] myTempCt = ColorTransform.instance.identity();
	private float[] myTempAirCt = ColorTransform.instance.identity();
	private RiseSetTime myCurrentHumanDark;

	public SimpleHousePart(String id, float distance) {
		super(id);
		setDistance(distance);
	}

	@Override
	protected void doInit() {
		setDistance(myDistance);
		myHouse = new House(this);
		addRooms();
	}

	@Override
	protected void doDispose() {
		myHouse.dispose();
		myHouse = null;
	}

	@Override
	protected void doAttach() {
		DisplayObjectContainer container = getContentContainer();
		myHouse.name = container.name;
		myHouse.distance = myDistance;
		myHouse.attach(container);
		myHouse.setPlay(isPlay());
		// Clearing the stored day makes the reflectDay inside totalUpdate randomise rooms again on
		// each attach.
		myLastRandomisedDay = 0;
		totalUpdate();
	}

	@Override
	protected void doDetach() {
		myHouse.detach();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		// A full delta refreshes everything. Otherwise only the day, moment and light steps
		// flagged in the delta run.
		if (delta.all) {
			if (delta.momentModelDelta != null) {
				LocationDelta locationDelta = delta.momentModelDelta.location;
				if (locationDelta != null) {
					if (locationDelta.switched) {
						myLastRandomisedDay = 0;
					}
				}
			}
			totalUpdate();
		}
		else {
			if (delta.day) {
				reflectDay();
			}
			if (delta.momentModelDelta != null) {
				if (delta.momentModelDelta.moment) {
					reflectTime();
				}
			}

			if (delta.light) {
				updateLight();
			}
		}
	}

	@Override
	protected void doPlay(boolean value) {
		myHouse.setPlay(value);
	}

	/**
	 * Rooms are added by subclasses in doAddRooms().
	 */
	private void addRooms() {
		doAddRooms();
	}

	/**
	 * Hook for subclasses to add rooms during init; it does nothing here.
	 */
	protected void doAddRooms() {
	}
	
	private void totalUpdate() {
		reflectDay();
		reflectTime();
		updateLight();
	}
	
	private void reflectDay() {
		long dayDate = stageModel.getDay().getDate();
		// Runs only when the model day differs from the last randomised day, so per-room
		// randomness stays fixed through a day.
		if (TimeUtils.diffDays(myLastRandomisedDay, dayDate) != 0) {
			myLastRandomisedDay = dayDate;
			myCurrentHumanDark = stageModel.getDay().getSunHumanDarkTime();
			
			Room room;
			ArrayList<Room> rooms = myHouse.getRooms();
			int n = rooms.size();
			for (int i = 0; i < n; i++) {
				room = rooms.get(i);
				// Type 1 rooms get random wake and sleep hours. Type 2 rooms take fixed hours from
				// the room itself. Any other type is only logged and left unchanged.
				if (room.type == 1) {
					updateLivingRoomDarkAndSleep(room);
				}
				else if (room.type == 2) {
					updateShopRoomDarkAndSleep(room);
				}
				else {
					AppLog.logSevere("Unexpected room type: " + room.type);
				}
			}
		}
	}

	private void updateLivingRoomDarkAndSleep(Room room) {
		randomiseRoomDark(room);
		doRandomiseWakeSleep(room);
	}

	/**
	 * Overridable. The default picks a wake hour in 6..10 and a sleep hour in 20..25 wrapped to 24
	 * hours, and with a 5% chance sets noSleep so the room ignores its sleep range.
	 */
	protected void doRandomiseWakeSleep(Room room) {
		RoomLight light = room.light;
		light.timeWake = RandomUtil.random(LIVING_WAKE_RANGE) % 24;
		light.timeSleep = RandomUtil.random(LIVING_SLEEP_RANGE) % 24;
		light.noSleep = Math.random() < LIVING_ROOM_NO_SLEEP_CHANCE;
	}

	private void updateShopRoomDarkAndSleep(Room room) {
		RoomLight light = room.light;
		randomiseRoomDark(room);
		light.timeWake = room.wakeTime;
		light.timeSleep = room.sleepTime;
	}

	private void randomiseRoomDark(Room room) {
		// Gives a dark limit in (0.4, 0.7]. For example, random 0.5 yields 0.7 - 0.15 = 0.55, so
		// the room counts as dark once house luminance drops below 0.55. The upper bound equals
		// MAX_DARK_LUMINANCE.
		room.light.luminanceDark = (float) (RoomLight.MAX_DARK_LUMINANCE - 0.3 * Math.random());
	}

	private void reflectTime() {
		float localRealHour = stageModel.moment.getLocalRealHour();
		myHouse.setRealHour(localRealHour);
	}

	private void updateLight() {
		// myTempCt is the tint for this part's distance; myTempAirCt is the "light" variant, which
		// is passed on as the neon colour transform.
		stageModel.findColorTransform(myTempCt, myDistance);
		stageModel.findColorTransform(myTempAirCt, myDistance, "light");

		boolean night = stageModel.light.isDarkForHuman();

		float ambientLuminance = stageModel.light.findAmbientLightLuminance();
		DisplayObject awning = getContentContainer().getChildByName("awning");
		if (awning != null) {
			((DisplayObjectContainer)awning).setInteractive(false);
			awning.setColorTransform(myTempCt);
		}

		DisplayObject neon = getContentContainer().getChildByName("neon");

		if (neon != null) {
			updateNeonLight(neon, myTempCt, myTempAirCt, night);
		}

		myHouse.updateLight(myTempCt, myTempAirCt, ambientLuminance);

		DisplayObject sneg = myHouse.getSnowMc();
		if (sneg != null) {
			float[] ct = sneg.requestColorTransform();
			// Snow gets its own "snow" tint instead of the shared transforms.
			stageModel.findColorTransform(ct, myDistance, "snow");
			sneg.applyColorTransform();
		}

		doUpdateLight(myTempCt, myTempAirCt, night);
	}


	protected void updateNeonLight(DisplayObject mc, float[] ct, float[] neonCt, boolean night) {
		//neon day night
		if (mc instanceof DisplayObjectContainer == false || ((DisplayObjectContainer)mc).getChildren().size() == 0) {
			float[] ct2 = mc.requestColorTransform();
			ColorTransform.instance.copy(night ? neonCt : ct, ct2);
			mc.applyColorTransform();
		}
		else {
			// A container holds "day" and "night" children, and only one of them is shown and
			// tinted at a time.
			DisplayObjectContainer con = (DisplayObjectContainer)mc;
			DisplayObject day = con.getChildByName("day");
			if (day == null) {
				AppLog.logSevere("day is null");
			}
			day.setVisible(!night);
			if (day.isVisible()) {
				day.setColorTransform(ct);
			}
			DisplayObject mcNight = con.getChildByName("night");
			mcNight.setVisible(night);
			if (mcNight.isVisible()) {
				mcNight.setColorTransform(neonCt);
			}
		}
	}

	protected void doUpdateLight(float[] ct, float[] neonCt, boolean night) {

	}
}
