/*
 * Builds a stage with the town landscape through StageTestSupport and taps the door at
 * town.cafeProvider.shoes by sending raw down and up motion events to the GameStage at the door's
 * global position. isOpened flips inside the tap itself, on the GL thread, while the door
 * controller's isOpen changes only as the stage ticks. So the tests assert the first directly and
 * poll for the second. Each test gets a fresh support in setUp and stops it in tearDown.
 */
package yo.lib.gl.town;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.sound.DebugFactory;
import rs.lib.texture.GameStage;

import yo.lib.gl.landscape.NewYearLandscape;
import yo.lib.gl.landscapes.NativeLandscapeIds;
import yo.lib.gl.stage.StageTestSupport;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.town.house.RoomLight;
import yo.lib.gl.town.house.SimpleDoor;

/**
 * Tapping a landscape object: a tap on a shop's door in the town, handed to the stage as the main
 * screen's surface view hands touches on, opens the door, and the door swings open as the stage
 * ticks; a second tap closes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DoorTapTest {
	/**
	 * A fresh support for each test; it holds the renderer and the GL thread that the helpers use.
	 */
	private StageTestSupport support;

	@Before
	public void setUp() throws Exception {
		support = new StageTestSupport();
	}

	@After
	public void tearDown() {
		support.stop();
	}

	@Test
	public void tapOpensAndClosesTheDoor() throws Exception {
		// with the sound manager, as the app's stage has it (the tap plays the door's sound from the assets)
		YoStage stage = support.buildStage(StageTestSupport.SUMMER_NOON_GMT, NativeLandscapeIds.TOWN, new DebugFactory(RuntimeEnvironment.getApplication(), "sound"));
		// The cast fails if TOWN builds a landscape of another class.
		NewYearLandscape town = support.onGl(() -> (NewYearLandscape) stage.getLandscape());
		SimpleDoor door = town.cafeProvider.shoes.door;
		// The tap and both checks run in one GL-thread block, so no tick can fall between the
		// event and the isOpened check.
		support.onGlThread(() -> {
			assertFalse(door.isOpened());
			tap(town, door);
			assertTrue(door.isOpened());
		});
		// The controller's open state follows the tap only through stage ticks, so it is polled
		// rather than asserted.
		support.waitUntil(() -> support.onGl(() -> door.getController().isOpen()));

		support.onGlThread(() -> {
			tap(town, door);
			assertFalse(door.isOpened());
		});
		// The closing swing also runs over ticks, so it is awaited the same way.
		support.waitUntil(() -> support.onGl(() -> !door.getController().isOpen()));
	}

	/**
	 * A house whose door has a back clip but no night variant of it: the room light switching on
	 * keeps the day back clip and a tap still opens the door.
	 */
	@Test
	public void doorBackWithoutNightClipSurvivesTheRoomLight() throws Exception {
		YoStage stage = support.buildStage(StageTestSupport.SUMMER_NOON_GMT, NativeLandscapeIds.TOWN);
		NewYearLandscape town = support.onGl(() -> (NewYearLandscape) stage.getLandscape());
		SimpleDoor door = town.cafeProvider.shoes.door;
		support.onGlThread(() -> {
			DisplayObjectContainer house = door.getHouse().getMc();
			// Removing the night variant leaves the house with only the day back clip, which is
			// the case under test.
			house.removeChild(house.getChildByName("door_back_night"));
			RoomLight light = door.getRoom().light;
			// debugOn followed by update switches the light on now, at summer noon, without
			// waiting for a tick; the assertion confirms it.
			light.debugOn = true;
			light.update();
			assertTrue(light.on);
			tap(town, door);
			assertTrue(door.isOpened());
		});
	}

	/** A tap in the middle of the door's leaf, as AppSurfaceView.onTouchEvent passes it to the stage. */
	private void tap(NewYearLandscape town, SimpleDoor door) {
		// nobody walks in front of the door
		town.getStreetLife().clear();
		// The point comes from the current clip's door child, so it follows whichever clip is
		// shown; (8, 8) is local to the leaf and localToGlobal turns it into stage coordinates.
		Point2 p = door.getCurrentMc().getChildByName("door").localToGlobal(new Point2(8, 8));
		GameStage stage = (GameStage) support.renderer.stage;
		// Both events share the down time t; the up comes 50 ms later, and that same time is
		// passed as its dispatch time.
		long t = android.os.SystemClock.uptimeMillis();
		stage.dispatchMotionEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.getX(), p.getY(), 0), t);
		stage.dispatchMotionEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.getX(), p.getY(), 0), t + 50);
	}
}
