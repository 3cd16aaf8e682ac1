/*
 * Puts an on-screen debug panel in the landscape HUD header for tuning parallax quality, focus,
 * radius factor and animation speed on a photo landscape. updateState, run at start and on each
 * options change, reads the saved debug options into the fields, builds the panel once and
 * refreshes every control. Sliders push their values into the fields and straight into the
 * landscape view through applyDebugParameters. Saved option writes are posted to the engine main
 * thread, and view refreshes are posted back to the host's thread controller.
 */
package app.view;

import android.app.AlertDialog;

import java.util.Locale;

import org.json.JSONObject;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.display.Point2;
import rs.lib.l.c.host.ViewController;
import rs.lib.gl.control.LayoutControl;
import rs.lib.gl.control.SkinnedButton;
import rs.lib.gl.control.Slider;
import rs.lib.gl.scroll.layout.HorizontalLayout;
import rs.lib.gl.scroll.layout.VerticalLayout;
import rs.lib.json.JsonUtil;
import rs.lib.texture.text.TextField;
import rs.lib.util.FloatFormatter;

import app.AppController;
import yo.app.hud.LandscapeHud;
import yo.host.settings.HostDebugOptions;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.ParallaxInfo;
import yo.lib.gl.stage.landscape.photo.PhotoLand;
import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeView;
import yo.lib.model.repository.Options;

public class ParallaxDebugger {

	/**
	 * Only stores the host; no panel is built until start finds parallax debugging enabled in the
	 * options.
	 */
	public ParallaxDebugger(AppController host) {
		this.host = host;
	}

    /**
     * updateState runs before the landscape listener is attached, so an enabled panel already
     * exists before any landscape change can call applyDebugParameters.
     */
    public void start() {
        Options.getRead().onChange.add(optionsListener);
        updateState();
        host.getView().currentView.stage.onLandscapeChange.add(landscapeChangeListener);
    }

	/**
	 * Only the options listener is removed, so later option changes no longer reach updateState.
	 */
	public void stop() {
        Options.getRead().onChange.remove(optionsListener);
	}

	/**
	 * Created lazily by the first enabled updateState and then kept; disabling only hides it.
	 */
	private LayoutControl panel;
	private SkinnedButton toggleButton;
	private SkinnedButton qualityButton;
	private Slider focusSlider;
	private Slider radiusSlider;
    private SkinnedButton signButton;
    private Slider radiusYSlider;
    /**
     * Row holding the speed slider and its reset button, shown or hidden by the "s" button.
     */
    private LayoutControl speedGroup;
    private SkinnedButton radiusModeButton;
    private Slider speedSlider;


    /**
     * Option changes are not handled where they are raised; updateState is posted to the host's
     * thread controller, the same one the quality dialog and the sign button use for their
     * refreshes.
     */
    private Listener optionsListener = new Listener() {
        public void onOptionsChanged(rs.lib.core.event.Event e) {
            host.getThreadController().callSoon(() -> {
                updateState();
                return null;
            });
        }

        @Override
        public void onEvent(Object e) {
            onOptionsChanged((Event)e);
        }
    };

    /**
     * Flips the local override flag and updates the controls at once, while the saved option is
     * written later on the engine main thread.
     */
    private Listener toggleListener = new Listener() {
		public void onToggle(Event e) {
            enabled = !enabled;
            updateEnabledState();
            Engine.getInstance().mainThreadController.callSoon(() -> {
                HostDebugOptions.ParallaxDebugOptions.setOverrideEnabled(enabled);
                return null;
            });
		}

        @Override
        public void onEvent (Object e) {
            onToggle((Event) e);
        }
	};

    /**
     * The Android dialog is built and shown from a task on the engine main thread, not from the
     * press handler itself.
     */
    private Listener qualityDialogListener = event -> {
        Engine.getInstance().mainThreadController.callSoon(() -> {
            showQualityDialog();
            return null;
        });
    };

    private Listener radiusSignListener = event -> {
		// The new value is computed from the current option and written on the main thread. The
		// radius refresh is then posted back to the host thread, so it reads the new value.
		boolean value = !HostDebugOptions.ParallaxDebugOptions.isSameRadius();
        Engine.getInstance().mainThreadController.callSoon(() -> {
            HostDebugOptions.ParallaxDebugOptions.setSameRadius(value);
            this.host.getThreadController().callSoon(() -> {
                saveRadius();
                updateRadius();
                applyDebugParameters();
                return null;
            });
            return null;
        });
	};

	/**
	 * The new visibility comes from the saved option as it stands now; the row is shown or hidden
	 * at once, while the option itself is written later on the main thread.
	 */
	private Listener radiusModeListener = new Listener() {
        public void onRadiusModeChanged(Event e) {
            boolean value = !HostDebugOptions.ParallaxDebugOptions.isSpeedVisible();
            Engine.getInstance().mainThreadController.callSoon(() -> {
                HostDebugOptions.ParallaxDebugOptions.setSpeedVisible(value);
                return null;
            });
            speedGroup.setVisible(value);
        }

        @Override
        public void onEvent (Object e) {
            onRadiusModeChanged((Event) e);
        }
	};

	/**
	 * Writes a "parallaxMap" JSON fragment with a trailing comma to the app log, ready to paste
	 * into a manifest.
	 */
	private Listener dumpListener = new Listener() {
		public void dumpParallaxInfo(Event e) {

			JSONObject parallaxMapJson = new JSONObject();
			// Quality -1 (default) and 1 are left out, so only values 2 to 5 appear in the dump.
			if (quality > 1) JsonUtil.putInt(parallaxMapJson, "quality", quality);
			JsonUtil.putString(parallaxMapJson, "focus", FloatFormatter.decimalFormat.format(focus));
			// Equal factors such as (0.3, 0.3) are written as one "radiusFactor" string; unequal
			// ones such as (0.3, 0.5) become a nested object with "x" and "y" strings.
			if (radiusFactor.getX() == radiusFactor.getY()) {
				JsonUtil.putString(parallaxMapJson, "radiusFactor", FloatFormatter.decimalFormat.format(radiusFactor.getX()));
			}
			else {
				JSONObject rfJson = JsonUtil.getObject(parallaxMapJson, "radiusFactor", true);
				JsonUtil.putString(rfJson, "x", FloatFormatter.decimalFormat.format(radiusFactor.getX()));
				JsonUtil.putString(rfJson, "y", FloatFormatter.decimalFormat.format(radiusFactor.getY()));
			}
			JsonUtil.putString(parallaxMapJson, "speedRps", FloatFormatter.decimalFormat.format(speedRps));
			String text = "\"parallaxMap\": " + JsonUtil.toPrettyText(parallaxMapJson) + ",\n";
			AppLog.log("Parallax info...\n" + text);
		}

        @Override
        public void onEvent (Object e) {
            dumpParallaxInfo((Event) e);
        }
	};

    /**
     * Each slider follows the same two steps: onChange updates the field and applies it to the
     * view live, and onRelease saves it to the debug options.
     */
    private Listener focusChangeListener = new Listener() {
        public void onFocusChanged(Event e) {
            focus = focusSlider.getValue();
            applyDebugParameters();
        }

        @Override
        public void onEvent (Object e) {
            onFocusChanged((Event) e);
        }
    };

	/**
	 * Saves the focus value last stored by focusChangeListener, not a fresh read of the slider.
	 */
	private Listener focusApplyListener = new Listener() {
        public void onFocusReleased(Event e) {
            Engine.getInstance().mainThreadController.callSoon(() -> {
                HostDebugOptions.ParallaxDebugOptions.setFocus(focus);
                return null;
            });
        }

        @Override
        public void onEvent (Object e) {
            onFocusReleased((Event) e);
        }
	};


    /**
     * Attached to both radius sliders only by updateRadius; it copies the slider values into
     * radiusFactor before applying them.
     */
    private Listener radiusUpdateListener = event -> {
        saveRadius();
        applyDebugParameters();
    };

	/**
	 * Saves the shared radiusFactor point when either radius slider is released.
	 */
	private Listener radiusChangeListener = new Listener() {
        public void onRadiusReleased(Event e) {
            Engine.getInstance().mainThreadController.callSoon(() -> {
                HostDebugOptions.ParallaxDebugOptions.setRadiusFactor(radiusFactor);
                return null;
            });
        }

        @Override
        public void onEvent (Object e) {
            onRadiusReleased((Event) e);
        }
	};

	private Listener speedChangeListener = new Listener() {
        public void onSpeedChanged(Event e) {
            speedRps = speedSlider.getValue();
            applyDebugParameters();
        }

        @Override
        public void onEvent (Object e) {
            onSpeedChanged((Event) e);
        }
	};

	private Listener speedApplyListener = new Listener() {
        public void onSpeedReleased(Event e) {
            Engine.getInstance().mainThreadController.callSoon(() -> {
                HostDebugOptions.ParallaxDebugOptions.setSpeedRps(speedRps);
                return null;
            });
        }

        @Override
        public void onEvent (Object e) {
            onSpeedReleased((Event) e);
        }
	};

	/**
	 * Resets the speed to the ParallaxInfo default, moves the slider and saves the value, but does
	 * not call applyDebugParameters.
	 */
	private Listener resetSpeedListener = new Listener() {

		public void onResetSpeed(Event e) {
			speedRps = ParallaxInfo.SPEED_RPS;
			speedSlider.setValue(speedRps);
            Engine.getInstance().mainThreadController.callSoon(() -> {
			    HostDebugOptions.ParallaxDebugOptions.setSpeedRps(speedRps);
                return null;
            });
		}

        @Override
        public void onEvent (Object e) {
            onResetSpeed((Event) e);
        }
	};

	/**
	 * A new landscape gets the current debug parameters, or has them cleared when the override is
	 * off.
	 */
	private Listener landscapeChangeListener = event -> applyDebugParameters();

	/**
	 * Reads the saved quality, focus, speed and radius before createPanel so the new sliders start
	 * at those values; updateEnabledState and the update methods need the panel's controls to
	 * exist.
	 */
	private void updateState() {
		LandscapeHud hud = host.getView().currentView;
		if (HostDebugOptions.ParallaxDebugOptions.isEnabled()) {
			quality = HostDebugOptions.ParallaxDebugOptions.getQuality();
			focus = HostDebugOptions.ParallaxDebugOptions.getFocus();
			speedRps = HostDebugOptions.ParallaxDebugOptions.getSpeedRps();
			HostDebugOptions.ParallaxDebugOptions.readRadiusFactor(radiusFactor);
			if (panel == null) {
				panel = createPanel();
				hud.getHeader().addChild(panel);
			}
			panel.setVisible(true);
			// The toggle flag is read after the panel exists, because updateEnabledState touches
			// its sliders and quality button.
			enabled = HostDebugOptions.ParallaxDebugOptions.isOverrideEnabled();
			updateEnabledState();
			TextField t = toggleButton.ensureTextField();
			toggleButton.invalidate();
			t.setText(getToggleText());
			updateQualityLabel();
			updateFocus();
			updateRadius();
			updateSpeed();
			applyDebugParameters();
		}
		else if (panel != null) {
			// Runs only when debugging was turned off after the panel had been built;
			// applyDebugParameters then clears the overrides, since the options report it
			// disabled.
			panel.setVisible(false);
			applyDebugParameters();
			hud.invalidate();
		}
	}

	/**
	 * Local on/off override; it starts true and is replaced by the saved option in updateState.
	 */
	private boolean enabled = true;
	/**
	 * -1 stands for the default quality; 1 to 5 are explicit levels picked in the dialog.
	 */
	private int quality = -1;
	private float focus = Float.NaN;
	/**
	 * One shared point, filled in place by readRadiusFactor and saveRadius, and passed as is to
	 * the options and to PhotoLand.
	 */
	private Point2 radiusFactor = new Point2();
	private float speedRps = Float.NaN;
	private AppController host;

	/**
	 * Every size is multiplied by the view controller's scale, so with a scale of 2 the 160-unit
	 * focus slider is 320 wide.
	 */
	private LayoutControl createPanel () {
        ViewController viewController = host.getView().getRenderer().stage.getViewController();
		float density = viewController.getScale();
		VerticalLayout verticalLayout = new VerticalLayout();
		verticalLayout.setStartOffset(12 * density);
		verticalLayout.setLeadingPadding(10 * density);
		verticalLayout.setLeadingOffset(20 * density);
		LayoutControl layoutControl = new LayoutControl(verticalLayout);

		layoutControl.name = "Parallax Panel";

		HorizontalLayout layout1 = new HorizontalLayout();

		layout1.setStartOffset(10 * density);
		LayoutControl controls1 = new LayoutControl(layout1);
		layoutControl.addChild(controls1);

		SkinnedButton button = new SkinnedButton();
		toggleButton = button;
		button.init();
		button.setAlignment(SkinnedButton.ALIGN_CENTER);
		button.pressEvent.add(toggleListener);
		controls1.addChild(button);

		SkinnedButton button2 = new SkinnedButton();
		qualityButton = button2;
		button2.init();
		button2.setAlignment(SkinnedButton.ALIGN_CENTER);
		button2.pressEvent.add(qualityDialogListener);
		controls1.addChild(button2);

		Slider slider = new Slider();
		slider.setLabelStyle(viewController.getStageHolder().getDefaultFontStyle());
		slider.setWidth(160 * density);
		focusSlider = slider;
		slider.setPrefix("Focus ");
		slider.setValueFormatter(new Slider.ValueFormatter() {
            @Override
            public String format(float value) {
				return String.format(Locale.US,"%.2f", value);
			}
		});
		slider.setMinimum(0);
		slider.setMaximum(1);
		if (!Float.isNaN(focus)) slider.setValue(focus);
		slider.onChange.add(focusChangeListener);
		slider.onRelease.add(focusApplyListener);
		controls1.addChild(slider);

		SkinnedButton button3 = new SkinnedButton();
		button3.init();
		button3.font = host.getView().currentView.stage.smallFontStyle;
		button3.ensureTextField().setText("dump");
		button3.setAlignment(SkinnedButton.ALIGN_CENTER);
		button3.pressEvent.add(dumpListener);
		controls1.addChild(button3);


		HorizontalLayout layout2 = new HorizontalLayout();

		layout2.setStartOffset(10 * density);
		LayoutControl controls2 = new LayoutControl(layout2);
		layoutControl.addChild(controls2);

		// The second row holds the radius slider, the sign button and the "s" button; the Y slider
		// is added to the outer column, so updateRadius invalidates that column when showing or
		// hiding it.
		Slider radiusSlider1 = createRadiusSlider();
		radiusSlider1.setWidth(250 * density);
		radiusSlider1.setPrefix("Radius ");
		radiusSlider = radiusSlider1;
		if (!Float.isNaN(radiusFactor.getX())) radiusSlider1.setValue(radiusFactor.getX());
		controls2.addChild(radiusSlider1);

		Slider radiusSlider2 = createRadiusSlider();
		radiusSlider2.setWidth(250 * density);
		radiusSlider2.setPrefix("Radius.y ");
		radiusYSlider = radiusSlider2;
		if (!Float.isNaN(radiusFactor.getY())) radiusSlider2.setValue(radiusFactor.getY());
		layoutControl.addChild(radiusSlider2);

		// With the same radius, the Y slider is hidden and saveRadius copies X into Y.
		boolean sameRadius = HostDebugOptions.ParallaxDebugOptions.isSameRadius();
		radiusSlider2.setVisible(!sameRadius);

		// Its press listener is attached by updateRadius, not here.
		SkinnedButton button4 = new SkinnedButton();
		signButton = button4;
		button4.init();
		button4.setAlignment(SkinnedButton.ALIGN_CENTER);
		controls2.addChild(button4);

		SkinnedButton button5 = new SkinnedButton();
		radiusModeButton = button5;
		button5.init();
		button5.setText("s");
		button5.setAlignment(SkinnedButton.ALIGN_CENTER);
		button5.pressEvent.add(radiusModeListener);
		controls2.addChild(button5);

		HorizontalLayout layout3 = new HorizontalLayout();

		layout3.setStartOffset(10 * density);
        speedGroup = new LayoutControl(layout3);
		layoutControl.addChild(speedGroup);

        speedGroup.setVisible(HostDebugOptions.ParallaxDebugOptions.isSpeedVisible());

        // Built with createRadiusSlider, so the speed range is also 0 to 1.
        Slider slider3 = createRadiusSlider();
        slider3.setWidth(250 * density);
        slider3.setPrefix("Speed ");
        speedSlider = slider3;
        slider3.setValue(speedRps);
        speedGroup.addChild(slider3);
        speedGroup.setVisible(HostDebugOptions.ParallaxDebugOptions.isSpeedVisible());

		slider3.onChange.add(speedChangeListener);
		slider3.onRelease.add(speedApplyListener);

		SkinnedButton button6 = new SkinnedButton();
		button6.init();
		button6.setText("r");
		button6.setAlignment(SkinnedButton.ALIGN_CENTER);
		button6.pressEvent.add(resetSpeedListener);
		speedGroup.addChild(button6);

		return layoutControl;
	}

	/**
	 * Shared by the radius and speed sliders: range 0 to 1, labels with two decimals in US format,
	 * such as 0.35.
	 */
	private Slider createRadiusSlider() {
		Slider slider = new Slider();
		slider.setValueFormatter(new Slider.ValueFormatter() {
			@Override
			public String format(float value) {
				return String.format(Locale.US, "%.2f", value);
			}
		});
		slider.setMinimum(0);
		slider.setMaximum(1);
		return slider;
	}

	/**
	 * The toggle and dump buttons stay usable, so the override can be switched back on and values
	 * dumped while it is off.
	 */
	private void updateEnabledState () {
		focusSlider.setEnabled(enabled);
		qualityButton.setInteractiveEnabled(enabled);
		radiusSlider.setEnabled(enabled);
		radiusYSlider.setEnabled(enabled);
		speedSlider.setEnabled(enabled);
		updateQualityLabel();
	}

	private String getToggleText() {
		return enabled ? "on" : "off";
	}

	/**
	 * "+" means Y follows X; "-" means X and Y are set separately.
	 */
	private String getSignText(boolean sameRadius) {
		return sameRadius ? "+" : "-";
	}

	public void showQualityDialog() {
		CharSequence[] choices = new CharSequence[] {"Default", "1", "2", "3", "4", "5"};
		AlertDialog.Builder b = new AlertDialog.Builder(host.getContext());
		b.setTitle("Parallax quality");
		// The saved -1 maps to list index 0 ("Default"); levels 1 to 5 match their indexes, so
		// quality 3 selects "3".
		int qualityNlsSelection = quality == -1 ? 0 : quality;
		b.setSingleChoiceItems(choices, qualityNlsSelection, (dialog, which) -> {
            // Index 0 is stored back as -1, and any other index is stored as the level itself.
            quality = which;
            if (which == 0) quality = -1;
            HostDebugOptions.ParallaxDebugOptions.setQuality(quality);
            // The dialog callback saves the option directly, then posts the view refresh to the
            // host's thread controller.
            host.getThreadController().callSoon(()-> {
                AppLog.log("Quality selected, quality=" + quality);
                applyDebugParameters();
                updateQualityLabel();
                return null;
            });
            dialog.dismiss();
        });
		AlertDialog d = b.create();
		d.show();
	}

	/**
	 * With the override on, quality -1 shows "Q" and 2 shows "Q2"; with it off, the landscape's
	 * own quality is shown, or "Q0" when there is no parallax info.
	 */
	private void updateQualityLabel() {
		TextField t = qualityButton.ensureTextField();
		qualityButton.invalidate();
		int qualityLabel = quality;
		if (!enabled) {
			qualityLabel = 0;
			if (!enabled) {
				ParallaxInfo parallaxInfo = getLandscapeParallaxInfo();
				if (parallaxInfo != null) qualityLabel = parallaxInfo.getQuality();
			}
		}
		t.setText("Q" + (qualityLabel == -1 ? "" : qualityLabel));
	}

	/**
	 * When disabled, the slider shows the landscape's focus, or 0 without info; a NaN field value
	 * is also shown as 0.
	 */
	private void updateFocus() {
		float focus = this.focus;
		if (!enabled) {
			focus = 0;
			ParallaxInfo parallaxInfo = getLandscapeParallaxInfo();
			if (parallaxInfo != null) focus = parallaxInfo.getFocus();
		}
		if (Float.isNaN(focus)) focus = 0;
		if (!Float.isNaN(focus))focusSlider.setValue(focus);
	}

	/**
	 * When disabled, the sliders show the landscape's own radius factor, or (0, 0) without info,
	 * while radiusFactor itself is left unchanged.
	 */
	private void updateRadius() {
		// listeners are detached while the sliders are set from code
		radiusSlider.onChange.remove(radiusUpdateListener);
		radiusSlider.onRelease.remove(radiusChangeListener);
		radiusYSlider.onChange.remove(radiusUpdateListener);
		radiusYSlider.onRelease.remove(radiusChangeListener);
		signButton.pressEvent.remove(radiusSignListener);
		float x = radiusFactor.getX();
		float y = radiusFactor.getY();
		if (!enabled) {
			ParallaxInfo parallaxInfo = getLandscapeParallaxInfo();
			if (parallaxInfo != null) {
				Point2 factor = parallaxInfo.getRadiusFactor();
				x = factor.getX();
				y = factor.getY();
			}
			else {
				y = 0;
				x = 0;
			}
		}
		radiusSlider.setValue(x);
		radiusYSlider.setValue(y);
		// The sign text and the Y slider's visibility both follow the saved same-radius option,
		// not a local copy.
		boolean sameRadius = HostDebugOptions.ParallaxDebugOptions.isSameRadius();
		TextField t = signButton.ensureTextField();
		signButton.invalidate();
		t.setText(getSignText(sameRadius));
		radiusYSlider.setVisible(!sameRadius);
		((LayoutControl) radiusYSlider.parent).invalidate();
		// Every call, including the first, ends with the five listeners attached again.
		radiusSlider.onChange.add(radiusUpdateListener);
		radiusSlider.onRelease.add(radiusChangeListener);
		radiusYSlider.onChange.add(radiusUpdateListener);
		radiusYSlider.onRelease.add(radiusChangeListener);
		signButton.pressEvent.add(radiusSignListener);
	}

	/**
	 * Unlike updateFocus, a NaN speed leaves the slider where it is.
	 */
	private void updateSpeed() {
		float speed = this.speedRps;
		if (!enabled) {
			speed = 0;
			ParallaxInfo parallaxInfo = getLandscapeParallaxInfo();
			if (parallaxInfo != null) speed = parallaxInfo.getSpeedRps();
		}
		if (!Float.isNaN(speed)) speedSlider.setValue(speed);
	}

	/**
	 * Reads X from the main slider; with the same radius, Y copies X, so a slider at 0.4 gives
	 * (0.4, 0.4).
	 */
	private void saveRadius() {
		radiusFactor.setX(radiusSlider.getValue());
		if (HostDebugOptions.ParallaxDebugOptions.isSameRadius()) {
			radiusFactor.setY(radiusFactor.getX());
		}
		else radiusFactor.setY(radiusYSlider.getValue());
	}

	/**
	 * Does nothing unless the current landscape is a PhotoLandscape whose view is a
	 * PhotoLandscapeView.
	 */
	private void applyDebugParameters() {
		Landscape landscape = host.getView().currentView.stage.getLandscape();
		if (!(landscape instanceof PhotoLandscape)) return;
		// The overrides apply only when both the saved debug option and the local toggle are on;
		// otherwise NaN, -1 and null are passed in their place.
		boolean value = HostDebugOptions.ParallaxDebugOptions.isEnabled() && enabled;
		PhotoLandscape photoLandscape = (PhotoLandscape)landscape;
		if (!(photoLandscape.getView() instanceof PhotoLandscapeView)) return;
		PhotoLandscapeView photoLandscapeView = (PhotoLandscapeView)photoLandscape.getView();
		PhotoLand photoLand = photoLandscapeView.getPhotoLand();
		photoLandscapeView.setDebugParallaxAnimation(value);
		photoLandscapeView.setDebugParallaxSpeed(value ? speedRps : Float.NaN);
		photoLand.setDebugParallaxQuality(value ? quality : -1);
		photoLand.setDebugParallaxFocus(value ? focus : Float.NaN);
		photoLand.setDebugParallaxRadius(value ? radiusFactor : null);
	}

	/**
	 * Returns null without a landscape or its info; otherwise it returns whatever the default
	 * view's manifest holds, which the callers still check for null.
	 */
	private ParallaxInfo getLandscapeParallaxInfo() {
		Landscape landscape = host.getView().currentView.stage.getLandscape();
		if (landscape == null) return null;
		LandscapeInfo info = landscape.info;
		return info == null ? null : info.getDefaultView().getManifest().getParallaxInfo();
	}

	/**
	 * Same field that getView returns.
	 */
	public LayoutControl getPanel() {
		return panel;
	}

	/** The panel's view; null while the panel is not shown. */
	public LayoutControl getView() {
		return panel;
	}
}
