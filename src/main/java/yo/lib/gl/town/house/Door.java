/*
 * Drives a house door clip. attach finds the host clip, which is the house clip or its child named
 * after the door. The room light then picks the day or night variant of the door and of its back
 * piece, and the tap listeners move to whichever is shown. A tap toggles the open state unless the
 * door is busy, and updateDoors hands the leaves to sliding controllers. Light updates recolour
 * leaves, glass, frame and back. spawnMan places a man at the entrance inside the current clip,
 * and detach disposes every actor added.
 */
package yo.lib.gl.town.house;

import java.util.ArrayList;

import rs.lib.AppLog;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.display.Rectangle;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.gl.display.TapListener;
import rs.lib.texture.PointerEvent;
import rs.lib.texture.TextureSprite2;
import rs.lib.sound.DebugLabel;

import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.town.man.Man;

public class Door extends RoomChild {
	
	/**
	 * Entrance point in the street life's content coordinates. spawnMan and the tap sound both
	 * read it, so it must be set before either runs.
	 */
	public Point2 enterScreenPoint = null;
	/**
	 * Half the width of the band along x where spawned men appear.
	 */
	public int enterRadius = 0;
	public String openSoundName;
	public String closeSoundName;

	/**
	 * Switches while detached are ignored. Once attached, the matching day or night clip is chosen
	 * first so the colour pass tints the clip now showing.
	 */
	private Listener<Event> onRoomLightSwitch = (Event e)-> {
		if (!this.myIsAttached) return;
		reflectRoomLight();
		doUpdateLight();
	};

	private boolean myIsOpened = false;
	private boolean myIsBusy = false;
	private boolean myIsAttached = false;
	private DisplayObjectContainer myHostMc;
	private DisplayObjectContainer myCurrentMc;
	private DisplayObject myCurrentBackMc;
	private TapListener myTapListener;
	private TapListener myTapBackListener;
	private Rectangle myHitArea;
	/**
	 * Shared by the front and back listeners, so a tap on either toggles the door; while busy it
	 * does nothing.
	 */
	private TapListener.Handler2 onTap = new TapListener.Handler2() {
		
		@Override
		public void handle(PointerEvent event) {
			if (myIsBusy) return;
			boolean opened = !myIsOpened;
			setOpened(opened);
			makeTapSound(opened);
		}
	};
	private SlidingDoor myController;
	private SlidingDoor myLeftController;
	private String myName;
	/**
	 * Actors placed into the current clip; detach removes and disposes them.
	 */
	private ArrayList<LandscapeActor> myActors = new ArrayList<LandscapeActor>();
	/**
	 * Scratch point overwritten on every spawnMan call.
	 */
	private Point2 myTempPoint = new Point2();
	
	public Door(Room room, String name) {
		super(room);
		myName = name;
		myTapListener = new TapListener();
		myTapBackListener = new TapListener();
		myController = new SlidingDoor();
		myLeftController = new SlidingDoor();
		// The left leaf's controller is set to pivot axis 1; the right one keeps its default.
		myLeftController.setPivotAxis(1);
		// The subscription lasts for the door's lifetime and dispose removes it.
		myRoom.light.onSwitch.add(onRoomLightSwitch);
	}
	
	public void dispose() {
		myRoom.light.onSwitch.remove(onRoomLightSwitch);
		
		if (myController != null) {
			myController.dispose();
			myController = null;
		}
		
		if (myLeftController != null) {
			myLeftController.dispose();
			myLeftController = null;
		}
		
		super.dispose();
	}
	
	public void attach() {
		myIsAttached = true;
		// Without a name the house clip itself hosts the door. With a name, a child of that name
		// must exist, since reflectRoomLight reads from it right away.
		myHostMc = myRoom.getHouse().getMc();
		if (myName != null) {
			myHostMc = (DisplayObjectContainer)myHostMc.getChildByName(myName);
			if (myHostMc == null) AppLog.logSevere("myHostMc not found, name=" + myName);
		}
		reflectRoomLight();
	}
	
	public void detach() {
		myIsAttached = false;
		// Each pass takes the last actor and removeActor shrinks the list, so n passes empty it
		// from the end. An already disposed actor is logged, yet still removed and disposed.
		int n = myActors.size();
		for (int i = 0; i < n; i++) {
			LandscapeActor actor = myActors.get(myActors.size()-1);
			if (actor.isDisposed()) {
				AppLog.logSevere("Door.dispose(), actor is disposed, actor=" + actor);
			}
			removeActor(actor);
			actor.dispose();
		}
		
		
		if (myCurrentMc != null) {
			myTapListener.detach();
		}
		// Clearing the current clips makes the next attach see a change and bind fresh tap
		// listeners.
		myCurrentMc = null;
		
		if (myCurrentBackMc != null) {
			myTapBackListener.detach();
		}
		myCurrentBackMc = null;
	}
	
	public boolean isAttached() {
		return myIsAttached;
	}
	
	protected void doPlay(boolean v) {
		if (myController != null) myController.setPlay(v);
	}
	
	private void reflectRoomLight() {
		boolean value = myRoom.light.on;
		updateCurrent(value);
		updateCurrentBack(value);
	}
	
	/**
	 * Needs myCurrentMc, so it works only after attach. A leaf is either a plain sprite tinted
	 * whole, or a container whose body takes myCt and whose glass takes the air transform while
	 * the room light is on. For example, in a lit room the glass gets myAirCt and the body gets
	 * myCt.
	 */
	protected void doUpdateLight() {
		boolean value = myRoom.light.on;
		DisplayObjectContainer holderDob = myCurrentMc;
		DisplayObject doorDob = holderDob.getChildByName("door");
		DisplayObject leftDoorDob = holderDob.getChildByName("door_left");
		DisplayObject rightDoorDob = holderDob.getChildByName("door_right");
		DisplayObjectContainer bodyHolderDob = null;
		DisplayObject bodyDob = null;
		DisplayObject glassDob = null;
		if (doorDob != null) {
			if (doorDob instanceof TextureSprite2) {
				bodyDob = doorDob;
			} else {
				bodyHolderDob = (DisplayObjectContainer)doorDob;
				bodyDob = bodyHolderDob.getChildByName("body");
				if (bodyDob != null) {
					glassDob = bodyHolderDob.getChildByName("glass");
				}
			}
			bodyDob.setColorTransform(myCt);
			if (glassDob != null) {
				DisplayObject d = glassDob;
				d.setColorTransform(value ? myAirCt: myCt);
			}
		}
		
		// A house-level door_frame is preferred over the clip's own frame, and whichever is found
		// stops taking taps.
		TextureSprite2 frameDo = (TextureSprite2)myHostMc.getChildByName("door_frame");
		if (frameDo == null) {
			// fall back to the frame of the current mc
			frameDo = (TextureSprite2)myCurrentMc.getChildByName("frame");
		}
		
		if (frameDo != null) frameDo.setInteractive(false);
		
		if (leftDoorDob != null) {
			if (leftDoorDob instanceof TextureSprite2) {
				bodyHolderDob = null;
				bodyDob = leftDoorDob;
				glassDob = null;
			} else {
				bodyHolderDob = (DisplayObjectContainer)leftDoorDob;
				bodyDob = bodyHolderDob.getChildByName("body");
				if (bodyDob != null) {
					glassDob = bodyHolderDob.getChildByName("glass");
				}
			}
			// A left container without a body ends the pass here, so the right leaf, frame and
			// back piece keep their old colours.
			if (bodyDob == null) {
				AppLog.logSevere("Door, body is null");
				return;
			}
			bodyDob.setColorTransform(myCt);
			if (glassDob != null) {
				DisplayObject d = glassDob;
				d.setColorTransform(value ? myAirCt: myCt);
			}
		}

		
		if (rightDoorDob != null) {
			if (rightDoorDob instanceof TextureSprite2) {
				bodyHolderDob = null;
				bodyDob = rightDoorDob;
				glassDob = null;
			} else {
				bodyHolderDob = (DisplayObjectContainer)rightDoorDob;
				bodyDob = bodyHolderDob.getChildByName("body");
				if (bodyDob != null) {
					glassDob = bodyHolderDob.getChildByName("glass");
				}
			}
			bodyDob.setColorTransform(myCt);
			if (glassDob != null) {
				DisplayObject d = glassDob;
				d.setColorTransform(value ? myAirCt: myCt);
			}
		}
		
		if (frameDo != null) {
			frameDo.setColorTransform(myCt);
		}
		
		// The back piece is tinted like glass: it takes the air transform while lit.
		if (myCurrentBackMc != null) {
			myCurrentBackMc.setColorTransform(value ? myAirCt: myCt);
		}

	}
	
	/**
	 * With a night variant, a lit room shows night and hides day; with none, the day clip is
	 * always used. Nothing more happens if the chosen clip is already current.
	 */
	private void updateCurrent(boolean isOn) {
		DisplayObjectContainer dayMc = (DisplayObjectContainer)myHostMc.getChildByName("door_day");
		DisplayObjectContainer nightMc = (DisplayObjectContainer)myHostMc.getChildByName("door_night");
		DisplayObjectContainer mc = dayMc;
		if (nightMc != null) {
			dayMc.setVisible(!isOn);
			nightMc.setVisible(isOn);
			mc = isOn ? nightMc : dayMc;
		}
		if (myCurrentMc == mc) return;
		
		// Moves the tap listener from the old clip to the new one.
		if (myCurrentMc != null) myTapListener.detach();
		myCurrentMc = mc;
		
		// Measured once from the host's size and kept across later switches.
		if (myHitArea == null) {
			Point2 size = new Point2();
			DisplayUtil.INSTANCE.measureSize(myHostMc, size);
			myHitArea = new Rectangle(0, 0, size.getX(), size.getY());
		}
		
		mc.setInteractive(true);
		myTapListener.attach(mc, onTap);

		// The new clip's leaves need the current open state applied.
		updateDoors();
	}
	
	private void updateCurrentBack(boolean isOn) {
		DisplayObjectContainer host = myRoom.getHouse().getMc();
		// An unnamed door looks up door_back and door_back_night, while a door named x looks up
		// x_back and x_back_night.
		String name = myName;
		if (name == null) name = "door";
		DisplayObjectContainer dayMc = (DisplayObjectContainer)host.getChildByName(name + "_back");
		DisplayObjectContainer nightMc = (DisplayObjectContainer)host.getChildByName(name + "_back_night");
		// Without a day back piece, the previous back piece stays current.
		if (dayMc == null) {
			AppLog.logSevere("door back not found, myName=" + myName);
			return;
		}
		DisplayObjectContainer displayObject = dayMc;
		if (nightMc != null) {
			dayMc.setVisible(!isOn);
			nightMc.setVisible(isOn);
			displayObject = isOn ? nightMc : dayMc;
		}
		if (myCurrentBackMc == displayObject) return;
		
		if (myCurrentBackMc != null) myTapBackListener.detach();
		myCurrentBackMc = displayObject;
		
		displayObject.setInteractive(true);
		myTapBackListener.attach(displayObject, onTap);

	}
	
	public void setBusy(boolean value) {
		if (myIsBusy == value) return;
		myIsBusy = value;
	}
	
	public boolean isBusy() {
		return myIsBusy;
	}
	
	/**
	 * A disposed door ignores the call, and a detached one throws because updateDoors needs the
	 * current clip.
	 */
	public void setOpened(boolean value) {
		if (myIsDisposed) return;
		if (!myIsAttached) throw new RuntimeException("Door is not attached");
		if (myIsOpened == value) return;
		myIsOpened = value;
		updateDoors();
	}
	
	public boolean isOpened() {
		return myIsOpened;
	}
	
	/**
	 * A lone door clip is driven as the right leaf. Each controller is rebound to the leaf in the
	 * current clip before opening or closing, since that clip may have switched between day and
	 * night.
	 */
	private void updateDoors() {
		DisplayObject doorDob = myCurrentMc.getChildByName("door");
		DisplayObject leftDob = myCurrentMc.getChildByName("door_left");
		DisplayObject rightDob = myCurrentMc.getChildByName("door_right");
		if (rightDob == null) rightDob = doorDob;
		if (rightDob != null) {
			myController.setDob(rightDob);
			if (myIsOpened) {
				myController.open();
			} else {
				myController.close();
			}
		}
		if (leftDob != null) {
			myLeftController.setDob(leftDob);
			if (myIsOpened) {
				myLeftController.open();
			} else {
				myLeftController.close();
			}
		}
	}
	
	public DisplayObjectContainer getHostMc() {
		return myHostMc;
	}
	
	public DisplayObjectContainer getCurrentMc () {
		return myCurrentMc;
	}
	
	public SlidingDoor getController() {
		return myController;
	}
	
	private void makeTapSound(boolean opened) {
		DebugLabel soundPool = myRoom.getHouse().getLandscapePart().getYoStage().getSoundPool();
		if (soundPool != null) {
			DebugLabel.Sound spr = soundPool.loadSound("yolib/" + (opened ? openSoundName : closeSoundName));
			// Maps the entrance x across the landscape width to the range -1 to 1 and clamps it.
			// For example, x 300 in width 1200 gives 300/1200*2-1 = -0.5.
			spr.pan = Math.min(1,  Math.max(-1, enterScreenPoint.getX() / myRoom.getHouse().getLandscapeView().getWidth() * 2 - 1));
			float k = 0.4f;
			spr.volume = Math.min(1, Math.max(0, k));
			spr.play();
		}
	}
	
	public void spawnMan(Man man) {
		man.setOutside(false);
		man.getManBody().selectArmature("Front");
		
		Point2 mp = myTempPoint;
		// Random offset in (-enterRadius, enterRadius]; for example, radius 10 and a random value
		// of 0.25 give 10*2*0.25 = +5.
		mp.setX((float)(enterScreenPoint.getX() + enterRadius * 2 * (0.5 - Math.random())));
		mp.setY(enterScreenPoint.getY());
		
		// Converts from street coordinates to global coordinates and then into the current clip's
		// space, where the man is added.
		Point2 globalPoint = man.getStreetLife().getContentContainer().localToGlobal(mp);
		
		DisplayObject actorHost = getCurrentMc();
		Point2 p = actorHost.globalToLocal(globalPoint);
		man.setWorldX(p.getX());
		man.setWorldY(p.getY());
		addActor(man);
		man.setDirection(4);
		// The door ignores taps until setBusy(false) is called.
		setBusy(true);
		man.setBigThreat(true);
	}
	
	public void addActor(LandscapeActor actor) {
		DisplayObjectContainer actorHost = getCurrentMc();
		// Inserted as the clip's first child.
		actorHost.addChildAt(actor, 0);
		myActors.add(actor);
	}
	
	public void removeActor(LandscapeActor actor) {
		// The actor must still have a parent, and it is removed from that parent whichever clip it
		// is.
		actor.parent.removeChild(actor);
		myActors.remove(actor);
	}
}
