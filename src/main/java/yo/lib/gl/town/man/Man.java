/*
 * A town walker that places itself on streets and avenues, raises an umbrella hand in rain or hail
 * while outdoors, and grows to double size after repeated taps. Each tick advances the body
 * animation, eases the scale toward the big or normal size, counts down the tap-reset timer and
 * ticks the hearts controller before the superclass tick. selectStreetLocation detaches the man
 * from his old road and street life and attaches him to a gate, a road or a free position. Walk
 * scripts use the previous-man links to keep a man from overtaking the one ahead.
 */
package yo.lib.gl.town.man;

import rs.lib.AppLog;
import rs.lib.core.BuildFlags;
import rs.lib.event.DataEvent;
import rs.lib.sound.DebugLabel;
import rs.lib.texture.PointerEvent;
import rs.lib.util.RandomUtil;

import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.town.creature.Creature;
import yo.lib.gl.town.creature.CreatureContext;
import yo.lib.gl.town.street.Avenue;
import yo.lib.gl.town.street.GateLocation;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetLocation;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Precipitation;

public class Man extends Creature {
	protected static int NO = 0;
	public static final float SYMBOL_SCALE = 0.35F;
	public int role = NO;
	public float age = Float.NaN;
	public StreetLocation streetLocation;
	public boolean canHoldUmbrella = true;
	public boolean canBeBig = true;
	public boolean randomHeight = true;
	public boolean requireSit = false;
	public boolean canSitFront = false;
	private boolean myIsOutside = true;
	private boolean myIsUmbrellaHandSelected = false;
	private int myTapCounter = 0;
	/**
	 * Milliseconds left before the tap counter clears; -1 means no countdown is running. Each tap
	 * restarts it at 10000.
	 */
	private float myTapCounterResetMs = -1.0F;
	private boolean myIsBig = false;
	private boolean myIsBigThreat = false;
	private boolean myIsBigRequest = false;
	/**
	 * Growth progress from 0 to 1. The scale is identity × (1 + phase), so a phase of 1 doubles
	 * the size.
	 */
	private float myBigPhase = 0.0F;
	/**
	 * Phase change per millisecond of deltaTime, so a full grow or shrink takes about 1000 ms.
	 */
	private float myBigPhaseSpeed = 0.001F;
	private Man myPreviousMan;
	private ManHeartsController myHeartsController;

	public Man(CreatureContext myContext) {
		super(myContext);
		// The shared counter gives each man a distinct name.
		this.name = ("man-" + ourNameCounter);
		ourNameCounter += 1;
		this.autoDisposeOnExit = true;
	}

	@Override
	protected void doDispose() {
		if (this.myHeartsController != null) {
			this.myHeartsController.dispose();
		}
		if (this.streetLocation != null) {
			if (this.streetLocation.road != null) {
				this.streetLocation.road.remove(this);
			}
			this.streetLocation = null;
		}
		super.doDispose();
	}

	@Override
	protected void doAdded() {
		// The weather is applied as soon as the man is added, so the umbrella matches the current
		// sky without waiting for a stage change.
		super.doAdded();
		reflectWeather();
	}

	@Override
	protected void doRemoved() {
		if ((streetLocation != null) && (streetLocation.road != null)) {
			streetLocation.road.remove(this);
		}
		super.doRemoved();
	}

	@Override
	public void tick(float deltaTime) {
		if (!isDisposed()) {
			if ((myLandscapeView != null) && (myLandscapeView.isDisposed())) {
				if (BuildFlags.profilingEnabled) {
					String digest = "Man.tick(), Landscape is disposed, myLandscape=" + myLandscapeView.getLandscape() + ", man.name=" + this.name;
					digest = digest + ", parent=" + this.parent;
					if (this.parent != null) {
						digest = digest + ", parent.name=" + this.parent.name;
					}
					throw new RuntimeException(digest);
				}
				return;
			}
			// deltaTime is in milliseconds, as the 10000 ms tap countdown shows; the body expects
			// seconds.
			float distanceDelta = deltaTime / 1000.0F;
			if (myBody == null) {
				AppLog.logSevere("myBody is null");
			}
			myBody.advanceTime(distanceDelta);
			// For example, a phase of 0.5 with deltaTime 16 becomes 0.516, giving a scale of 1.516
			// × identity. Once the phase reaches its bound, setScale is no longer called.
			if (myIsBig) {
				if (myBigPhase != 1.0F) {
					myBigPhase += myBigPhaseSpeed * deltaTime;
					if (myBigPhase > 1.0F) {
						myBigPhase = 1.0F;
					}
					setScale(getIdentityScale() * (1.0F + myBigPhase * 1.0F));
				}
			} else if (myBigPhase != 0.0F) {
				myBigPhase -= myBigPhaseSpeed * deltaTime;
				if (myBigPhase < 0.0F) {
					myBigPhase = 0.0F;
				}
				setScale(getIdentityScale() * (1.0F + myBigPhase * 1.0F));
			}
			if (myTapCounterResetMs != -1.0F) {
				myTapCounterResetMs -= deltaTime;
				if (myTapCounterResetMs < 0.0F) {
					myTapCounterResetMs = -1.0F;
					myTapCounter = 0;
				}
			}
			if (myHeartsController != null) {
				myHeartsController.tick(deltaTime);
			}
			
			// The superclass tick runs last, after this man's own state is updated.
			super.tick(deltaTime);
		}
	}

	@Override
	public void onStageModelChange(DataEvent event) {
		if (isDisposed()) {
			return;
		}
		// A missing or disposed stage throws with a diagnostic string in profiling builds;
		// otherwise the event is ignored.
		if ((getLandscapeView() == null) || (getLandscapeView().getYoStage() == null)
				|| (getLandscapeView().getYoStage().isDisposed())) {
			if (BuildFlags.profilingEnabled) {
				String digest = "problem, name=" + this.name + ", this=" + this + ", landscape="
						+ getLandscapeView().getLandscape();
				digest = digest + ", parent=" + this.parent;
				if (this.parent != null) {
					digest = digest + ", parent.name=" + this.parent.name;
				}
				if (getLandscapeView() != null) {
					digest = digest + ", getLandscape().isDisposed()=" + getLandscapeView().getLandscape().isDisposed()
							+ ", yostage=" + getLandscapeView().getYoStage();
					if (getLandscapeView().getYoStage() != null) {
						digest = digest + ", yostage.isDisposed()="
								+ getLandscapeView().getYoStage().isDisposed();
					}
				}
				throw new RuntimeException(digest);
			}
			return;
		}
		YoStageModelDelta delta = (YoStageModelDelta) event.data;
		// The umbrella is recomputed only for full or weather deltas.
		if ((delta.all) || (delta.weather)) {
			reflectWeather();
		}
		super.onStageModelChange(event);
	}

	private void reflectWeather() {
		updateUmbrellaHand();
	}

	private void updateUmbrellaHand() {
		Precipitation p = getWeather().sky.precipitation;
		// Rain, hail or a subclass request raises the umbrella, but only while outside.
		selectUmbrellaHand(((p.isRain()) || (p.isHail())
				|| (doNeedUmbrellaHand())) && (myIsOutside));
	}

	/**
	 * A hook for subclasses to force the umbrella; it defaults to no.
	 */
	protected boolean doNeedUmbrellaHand() {
		return false;
	}

	public void selectStreetLocation(StreetLocation location) {
		// Reselecting the same location does nothing.
		if (streetLocation == location) {
			return;
		}
		if (streetLocation != null) {
			// A disposed man that already has a location is left untouched, and streetLocation
			// keeps its old value.
			if (isDisposed()) {
				return;
			}
			if ((streetLocation != null) && (streetLocation.road != null)) {
				streetLocation.road.remove(this);
			}
			if (myStreetLife.isChild(this)) {
				myStreetLife.removeActor(this);
			}
		}
		if (location != null) {
			// At a gate, the gate takes the man, and this code does not add him to street life.
			if ((location instanceof GateLocation)) {
				((GateLocation) location).add(this);
			} else {
				if ((location.road != null)) {
					addToRoad(location);
				}
				else {
					// On a free position, NaN coordinates and direction 0 leave the current values
					// as they are.
					if (!Float.isNaN(location.z)) {
						setWorldZ(location.z);
					}
					if (!Float.isNaN(location.x)) {
						setScreenX(location.x);
					}
					if (!Float.isNaN(location.y)) {
						setScreenY(location.y);
					}
					if (location.direction != 0) {
						setDirection(location.direction);
					}
				}
				if (!myStreetLife.isChild(this)) {
					myStreetLife.addActor(this);
				}
			}
		}
		streetLocation = location;
	}

	private void addToRoad(StreetLocation location) {
		if (isDisposed()) {
			return;
		}
		if (!Float.isNaN(location.z)) {
			setWorldZ(location.z);
		}
		float x = location.x;
		// On an avenue without an explicit x, the x is derived from the current z and the
		// direction.
		if ((Float.isNaN(x)) && ((location.road instanceof Avenue))) {
			x = ((Avenue) location.road).getXForZ(getWorldZ(), location.direction);
		}
		if (!Float.isNaN(x)) {
			setScreenX(x);
		}
		if (location.direction != 0) {
			setDirection(location.direction);
		}
		if (location.road != null) {
			location.road.add(this);
		}
		// On a street the man is drawn in profile. On an avenue, direction 4 shows the front
		// armature and any other direction shows the back.
		if ((location.road instanceof Street)) {
			Street street = (Street) location.road;
			myBody.selectArmature("Profile");
			float x1;
			float x2;
			if (location.anchor == 1) {
				x1 = x - getWidth() / 2.0F;
				x2 = location.road.x1 - getWidth() / 2.0F;
			} else if (location.anchor == 2) {
				x2 = x + getWidth() / 2.0F;
				x1 = location.road.x2 + getWidth() / 2.0F;
			}
		} else if ((location.road instanceof Avenue)) {
			Avenue ave = (Avenue) location.road;
			boolean isFront = location.direction == 4;

			myBody.selectArmature(isFront ? "Front" : "Back");
		}
	}

	private void removeFromRoad(StreetLocation location) {
		if ((isDisposed()) || (location.road == null)) {
			return;
		}
		location.road.remove(this);
	}

	@Override
	protected void doTap(PointerEvent event) {
		// The third tap within 10 s of the previous tap toggles the big request on, unless a
		// threat is present, in which case the counter keeps rising. Trace: taps 1 and 2 play the
		// tap sound. Tap 3 resets the counter, turns the request on and plays the power-up without
		// a tap sound. The next tap turns the request off and plays the tap sound.
		myTapCounter += 1;
		myTapCounterResetMs = 10000.0F;

		boolean bigRequestFlag = false;
		if (canBeBig) {
			if ((myTapCounter >= 3) && (!myIsBigThreat)) {
				myTapCounter = 0;
				bigRequestFlag = true;
			}
			if ((bigRequestFlag) || (myIsBigRequest)) {
				bigAction();

				if (!myIsBigRequest) {
					makeTapSound();
				}
				return;
			}
		}
		makeTapSound();
	}

	private void bigAction() {
		if (!myIsBigRequest) {
			makeMarioSound("mario_powerup");
		}
		myIsBigRequest = (!myIsBigRequest);
		validateBig();
	}

	private void makeMarioSound(String soundName) {

		if (myLandscapeView != null) {
			DebugLabel.Sound slot = myLandscapeView.getYoStage().getSoundPool().loadSound("yolib/" + soundName);

			float cx = getScreenX();
			// Screen x maps to a pan from -1 to 1, so a man at 0.75 of the width pans 0.5.
			float stageX = 2.0F * (cx / myLandscapeView.getWidth()) - 1.0F;
			float vol = 0.4F;
			if ((myStreetLife != null)
					&& (!Float.isNaN(myStreetLife.identityVolumeZ))) {
				// Volume falls with the square of distance; a man at twice the identity z gets 0.4
				// / 4 = 0.1.
				vol *= myStreetLife.identityVolumeZ * myStreetLife.identityVolumeZ / (myWorldZ * myWorldZ);
			}
			slot.pan = Math.min(1.0F, Math.max(-1.0F,
					stageX));
			slot.volume = Math.min(1.0F, Math.max(0.0F, vol));
			slot.play();
		}
	}

	public void requestToast() {
		doToast();
	}

	/**
	 * Empty by default; subclasses may override it.
	 */
	protected void doToast() {
	}

	public void onArmatureChange() {
		updateLight();
	}

	public ManBody getManBody() {
		return (ManBody) myBody;
	}

	public void setOutside(boolean isOutside) {
		if (myIsOutside == isOutside) {
			return;
		}
		myIsOutside = isOutside;
		updateUmbrellaHand();
	}

	public void selectUmbrellaHand(boolean isSelected) {
		if (myIsUmbrellaHandSelected == isSelected) {
			return;
		}
		myIsUmbrellaHandSelected = isSelected;
		// Only real changes reach the body, so the umbrella art is refreshed once per change.
		getManBody().reflectUmbrellaState();
	}

	public boolean isUmbrellaHandSelected() {
		return myIsUmbrellaHandSelected;
	}

	public void randomise() {
		// For example, a roll of 21 gives 0.021 / 0.35 = 0.06 × vectorScale. Both the preferred
		// and the current speed are set, so a walk script can later restore the preferred speed
		// after being slowed.
		animationXSpeed = (13.0F / vectorScale);
		animationZSpeed = (30.0F / vectorScale);
		float speed = RandomUtil.random(20.0F, 27.0F) / 1000.0F / SYMBOL_SCALE * vectorScale;
		setPreferredSpeed(speed);
		setSpeed(speed);
		getManBody().randomise();
	}

	@Override
	public MomentWeather getWeather() {
		MomentWeather w = super.getWeather();
		// When the superclass has no weather, myTestWeather is used.
		return w == null ? myTestWeather : w;
	}

	public boolean getBig() {
		return myIsBig;
	}

	public void setBigRequest(boolean bigRequest) {
		if (myIsBigRequest == bigRequest) {
			return;
		}
		myIsBigRequest = bigRequest;
		validateBig();
	}

	public void setBigThreat(boolean isThreat) {
		if (myIsBigThreat == isThreat) {
			return;
		}
		myIsBigThreat = isThreat;
		validateBig();
	}

	private void validateBig() {
		// A threat suppresses a request without clearing it, so the man shrinks during the threat
		// and grows back when it clears if the request still stands.
		myIsBig = ((myIsBigRequest) && (!myIsBigThreat));
	}

	public void setPreviousMan(Man m) {
		myPreviousMan = m;
	}

	public Man getPreviousMan() {
		return myPreviousMan;
	}

	public boolean findInPreviousMen(Man man, int depth) {
		// Follows the previous-man chain. Past depth 20 it logs and reports not found instead of
		// recursing further.
		boolean res = false;
		if (depth > 20) {
			AppLog.logSevere("findInPreviousMen(), stack overflow");
		} else {
			Man m1 = getPreviousMan();
			if (m1 != null) {
				res = (m1 == man) || (m1.findInPreviousMen(man, depth + 1));
			}
		}
		return res;
	}

	public void setHeartsController(ManHeartsController value) {
		// The controller may be set only once; a second call throws.
		if (myHeartsController != null) {
			throw new Error("myHeartsController is not null");
		}
		myHeartsController = value;
	}
}
