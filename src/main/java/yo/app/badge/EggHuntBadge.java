/*
 * Shows the egg-hunt icon with the count of eggs still missing, and is active only while the
 * egg-hunt model is enabled. Day changes, enable changes and egg count changes all lead to
 * refresh2, which dispatches a BadgeEvent when activity flips and updates the count label. While
 * eggs are missing, a one-shot timer turns on a glow after a delay. Tapping shows a hint and
 * forces the guide helper, or offers a restart once no eggs are missing. Stage add and remove pair
 * the egg-count subscription and the timer; the constructor and doDispose pair the other
 * subscriptions.
 */
package yo.app.badge;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import rs.lib.DisplayConfig;
import rs.lib.Engine;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.render.font.FontManager;
import rs.lib.gl.display.ScaleParams;
import rs.lib.gl.display.TapListener;
import rs.lib.gl.sprite.SpriteAtlas;
import rs.lib.locale.LocaleManager;
import rs.lib.texture.PointerEvent;
import rs.lib.texture.TextureSprite2;
import rs.lib.texture.text.TextField;

import app.AppController;
import yo.app.hud.LandscapeGuideHelper;
import yo.app.hud.LandscapeHud;
import yo.host.Host;
import yo.lib.gl.GlResources;
import yo.lib.gl.effects.eggHunt.Egg;
import yo.lib.gl.effects.eggHunt.EggHuntModel;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.location.moment.MomentModel;

public class EggHuntBadge extends Badge {
	private TextureSprite2 eggIcon;
	private TextField countText;
	private RsTimer timer;
	private IdeaBulbWidget glow;
	private AppController host;
	public static boolean debugMode = false;
	/**
	 * Eggs still to find, as last read from the model; it is 0 both when all eggs are found and
	 * before the badge first reaches the stage.
	 */
	private int missingEggs;

	public EggHuntBadge(AppController host) {
		this.host = host;
		SpriteAtlas atlas = GlResources.getInstance().uiAtlas;
		// The touch target is at least 48 density-scaled units each way, whatever the icon size.
		minTouchWidth = minTouchHeight = 48 * DisplayConfig.density;

		TextureSprite2 icon = new TextureSprite2(atlas.getRegion("egg"));
		float s = .5f;
		// Tablets get 1.5 times the scale, so 0.5 becomes 0.75.
		if (DisplayConfig.isTablet) s *= 1.5;
		icon.setScaleX(s);
		icon.setScaleY(s);
		eggIcon = icon;
		addChild(eggIcon);

		FontManager cfont = host.getView().getStage().getFontManager();
		TextField t = new TextField(cfont.getDefaultFontStyle());
		t.setText("?");
		t.alignment = 0;
		ScaleParams df = new ScaleParams(0x888888, .8f);
		df.scaleY = 2;
		df.scaleX = 2;
		t.setScaleParams(df);
		addChild(t);
		countText = t;

		LandscapeHud hud = host.getView().currentView;
		YoStage yoStage = hud.stage;
		glow = new IdeaBulbWidget(yoStage.getModel().ticker);
		addChild(glow.bulb);
		// The glow bulb takes the icon's scale so the two match in size.
		float gs = eggIcon.getScaleX();
		glow.bulb.setScaleX(gs);
		glow.bulb.setScaleY(gs);
		glow.setActive(false);

		// Its tick only turns on the glow; startTimer sets the delay before each start.
		timer = new RsTimer(16, 1);
		timer.getTickSignal().add(shownListener);

		setInteractive(true);
		tapTracker.attach(this, tapHandler);
		MomentModel progressModel = host.getModel().getMoment();
		// A day change or an enabled change re-runs refresh2, so the badge appears or hides with
		// the model.
		progressModel.day.onChange.add(eggModelListener);

		EggHuntModel m = getEggHuntModel();
		m.onEnabledChange.add(enabledListener);
	}

	private final Listener<Event> eggModelListener = e -> refresh2();

	private Listener<Event> enabledListener = (e) -> refresh2();

	private final TapListener.Handler2 tapHandler = new TapListener.Handler2() {
		@Override
		public void handle(PointerEvent e) {
			// With no eggs missing, a tap offers a restart; otherwise it shows a hint. Dialogs are
			// posted to the main thread because platform UI must be built there.
			if (missingEggs == 0) {
				Engine.getInstance().mainThreadController.callSoon(() -> {
					showRestartDialog();
					return null;
				});
			}
			else {
				showHint();
			}
		}
	};

	private TapListener tapTracker = new TapListener();

	@Override
	protected void doDispose() {
		MomentModel progressModel = host.getModel().getMoment();
		progressModel.day.onChange.remove(eggModelListener);
		EggHuntModel m = getEggHuntModel();
		m.onEnabledChange.remove(enabledListener);
		tapTracker.detach();
		super.doDispose();
	}


	@Override
	public void refresh() {
		refresh2();
	}


	private void refresh2() {
		host.getModel().getMoment();
		EggHuntModel eggHuntModel = host.getView().currentView.stage.getModel().eggHuntModel;
		boolean active = eggHuntModel.isEnabled();
		// Only a change in activity is dispatched, so BadgeContainer nests or removes the badge
		// once per flip instead of on every refresh.
		if (this.active != active) {
			this.active = active;
			BadgeEvent event = new BadgeEvent(EggHuntBadge.this);
			events.dispatch(event);
		}

		// The count label is shown only while eggs are missing: 3 missing shows "3", and 0 hides
		// it.
		boolean soonEnough = missingEggs != 0;
		countText.setVisible(soonEnough);
		if (soonEnough) {
			countText.setText("" + missingEggs);
		}

		// invalidate schedules doLayout, because the label text changes the badge width.
		invalidate();
	}

	@Override
	protected void doLayout() {
		float d = getStage().getViewController().getScale();
		// Spacing is zero, so the count sits directly against the icon.
		float scaledSpacing = 0 * d;

		// The icon is lifted by 2.5 scaled units; the label and glow are centered on the icon's
		// vertical middle, not on the badge's.
		float controlY = -2.5f * d;
		eggIcon.setX(0);
		eggIcon.setY(controlY);

		countText.setX(eggIcon.getWidth() + scaledSpacing);
		countText.setY(eggIcon.getY() + eggIcon.getHeight() / 2 - countText.getTextHeight() / 2);
		TextureSprite2 bulb = glow.bulb;
		bulb.setX(eggIcon.getX());
		bulb.setY(eggIcon.getY() + eggIcon.getHeight() / 2 - bulb.getHeight() / 2);

		// Width covers the icon plus the label text; height is the icon's.
		setSize(eggIcon.getWidth() + countText.getTextWidth() + scaledSpacing, eggIcon.getHeight());
		super.doLayout();
	}

	private boolean active = false;

	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	protected void doStageAdded() {
		EggHuntModel eggHuntModel = getEggHuntModel();
		eggHuntModel.onChange.add(eggCountListener);
		// The count is read here because eggCountListener fires only on later changes; a nonzero
		// count starts the glow timer.
		missingEggs = eggHuntModel.findMissingEggsCount();
		if (missingEggs != 0) startTimer();
		refresh2();
	}

	@Override
	protected void doStageRemoved() {
		getEggHuntModel().onChange.remove(eggCountListener);
		glow.setActive(false);
		timer.stop();
		// Leaving the stage also ends a pending hint, so the guide helper is not left forced.
		if (hintRequested) stopListeningHint();
	}

	private Listener<Event> eggCountListener = e -> {
		EggHuntModel eggHuntModel = getEggHuntModel();
		int missingEggs = eggHuntModel.findMissingEggsCount();
		// The rest runs only when the count actually changes; repeated onChange signals with the
		// same count are ignored.
		if (EggHuntBadge.this.missingEggs != missingEggs) {
			EggHuntBadge.this.missingEggs = missingEggs;
			// Each change restarts the glow delay and turns the glow off, so finding an egg resets
			// the hint.
			timer.stop();
			if (missingEggs != 0) {
				startTimer();
			}
			glow.setActive(false);
			if (EggHuntBadge.this.hintRequested) stopListeningHint();
			if (missingEggs == 0) {
				Engine.getInstance().mainThreadController.callSoon(() -> {
					// Reaching zero grants the reward, shows the completion dialog and logs a
					// complete event, all on the main thread.
					Host.getInstance().getModel().getAdsController().grantAdFreeReward(7);
					showCompletionDialog();
					Bundle b = new Bundle();
					b.putString("action", "complete");
					Engine.getInstance().firebaseAnalytics.logEvent("eggHunt", b);
					return null;
				});
			}
			// A count of exactly 9 logs a firstEggFound analytics event.
			if (missingEggs == 9) {
				Engine.getInstance().mainThreadController.callSoon(() -> {
					Bundle b = new Bundle();
					b.putString("action", "firstEggFound");
					Engine.getInstance().firebaseAnalytics.logEvent("eggHunt", b);
					return null;
				});
			}
			refresh2();
		}
	};

	/**
	 * Runs when the timer elapses and only turns the glow on; the hint itself waits for a tap.
	 */
	private final Listener<Event> shownListener = new Listener() {
		@Override
		public void onEvent(Object event) {
			handleEvent((Event)event);
		}

		public void handleEvent(Event e) {
			glow.setActive(true);
		}
	};

	// The hint glow appears after a pause
	private void startTimer() {
		// Stopping first makes the delay start over from now, even if the timer was already
		// running.
		timer.stop();
		timer.setDelay(30000);
		timer.start();
	}

	private void showHint() {
		// Only the first hint request subscribes to the helper button; later taps just show the
		// dialog again.
		if (!hintRequested) {
			listenForHint();
		}
		// The hint text is computed before posting, and the lambda captures it; only the dialog is
		// built on the main thread.
		String text = getHintText();
		Engine.getInstance().mainThreadController.callSoon(() -> {
			String title = LocaleManager.translate("Idea");
			// A null hint, returned when no next egg or no landscape id is known, is shown as
			// ":(".
			String message = text == null ? ":(" : text;
			AlertDialog.Builder dialog = new AlertDialog.Builder(host.getContext());
			dialog.setTitle(title).setMessage(message).setCancelable(true);
			Dialog d = dialog.create();
			d.show();
			return null;
		});
	}

	private String getHintText() {
		return describeEgg(host.getView().currentView.stage.getLandscape().info.getId());
	}

	private boolean hintRequested = false;

	/**
	 * Forces the guide helper visible and waits for its button press, which dayChangeListener
	 * handles by undoing this.
	 */
	private void listenForHint() {
		hintRequested = true;
		LandscapeHud hud = host.getView().currentView;
		LandscapeGuideHelper helper = hud.getForecastHolder().getAdHolder();
		helper.getButton().pressEvent.add(dayChangeListener);
		helper.forceShow();
	}

	private void stopListeningHint() {
		hintRequested = false;
		LandscapeHud hud = host.getView().currentView;
		// When the HUD has no controls, the flag is still cleared but the helper is left as it is.
		if (hud.getControls() == null) return;
		hud.getForecastHolder().getAdHolder().getButton().pressEvent.remove(dayChangeListener);
		LandscapeGuideHelper helper = hud.getForecastHolder().getAdHolder();
		helper.clearForce();
	}

	/**
	 * Runs when the guide helper button is pressed and ends the forced hint.
	 */
	private Listener<Event> dayChangeListener = e -> {
		stopListeningHint();
	};

	private void showCompletionDialog() {
		String message;
		String title = LocaleManager.translate("Easter egg hunt");
		message = LocaleManager.translate("You have found all the eggs!") + "\n";
		message += LocaleManager.translate("Good job.") + "\n";
		// The reward line appears only while the license is locked; its 7 days match the grant
		// made in eggCountListener.
		if (Host.getInstance().getModel().getLicenseManager().isLocked()) {
			message += "\n" + LocaleManager.translate("Your reward") + " - " + LocaleManager.format("No advertising for {0} days", "7");
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(host.getContext());
		dialog.setTitle(title).setMessage(message).setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int option) {
				d.dismiss();
			}
		});

		Dialog d = dialog.create();
		// Touching outside does not close the dialog, but back still does because it stays
		// cancelable.
		d.setCanceledOnTouchOutside(false);
		d.show();
	}

	private void showRestartDialog() {
		String title = LocaleManager.translate("Easter egg hunt");
		String message = LocaleManager.translate("Play again?");
		AlertDialog.Builder dialog = new AlertDialog.Builder(host.getContext());
		dialog.setTitle(title).setMessage(message).setCancelable(true);

		dialog.setPositiveButton(LocaleManager.translate("Yes"), (d, which) -> {
			Bundle b = new Bundle();
			b.putString("action", "restart");
			Engine.getInstance().firebaseAnalytics.logEvent("eggHunt", b);
			// The restart is posted to the host thread controller and skipped if the badge was
			// disposed while the dialog was open.
			host.getThreadController().callSoon(() -> {
				if (isDisposed()) return null;
				getEggHuntModel().restart();
				return null;
			});
		});

		Dialog d = dialog.create();
		d.show();
	}

	/**
	 * Reads the model through the current HUD on every call, so it follows whichever stage that
	 * HUD holds.
	 */
	private EggHuntModel getEggHuntModel() {
		return host.getView().currentView.stage.getModel().eggHuntModel;
	}


	/**
	 * Describes the landscape where the next missing egg is located.
	 * @param currentLandscapeId id of the landscape shown now
	 * @return hint text, or null when there is nothing to suggest
	 */
	public String describeEgg(String currentLandscapeId) {
		// The landscape name comes from the manifest in the landscape collection and is translated
		// before it is formatted into the hint.
		Egg egg = getEggHuntModel().findNextMissingEgg(currentLandscapeId);
		String description = null;
		if (egg != null) {
			String landscapeId = egg.landscapeId;
			if (landscapeId != null) {
				String name = LandscapeInfoCollection.geti().get(landscapeId).getManifest().getName();
				description = LocaleManager.format("Look for eggs in {0} landscape", LocaleManager.translate(name));
			}
		}
		return(description);
	}

}
