/*
 * Shows the selected location's name, or a prompt to search when there is no fixed home and the
 * button is interactive. A geolocation arrow and, for roles other than 2, a search icon sit beside
 * the text. Releasing the pointer over the button and key actions both lead to activate, which
 * clears any highlight and dispatches clickSignal. The label is refreshed on location manager
 * changes, on interactivity and highlight changes, and once children are added. Colors follow the
 * view controller's change events and focus. setTargetY slides the button vertically with a 250 ms
 * tween.
 */
package yo.app.hud;

import android.view.KeyEvent;
import com.crashlytics.android.Crashlytics;
import rs.lib.AppLog;
import rs.lib.tween.Tween;
import rs.lib.core.event.Listener;
import rs.lib.core.display.font.FontStyle;
import rs.lib.l.c.host.ViewController;
import rs.lib.event.EventDispatcher;
import rs.lib.gl.control.HighlightableButton;
import rs.lib.gl.control.LayoutControl;
import rs.lib.gl.control.SkinControl;
import rs.lib.gl.scroll.layout.HorizontalLayout;
import rs.lib.gl.sprite.SpriteAtlas;
import rs.lib.locale.LocaleManager;
import rs.lib.texture.KeyInput;
import rs.lib.texture.PointerEvent;
import rs.lib.texture.TextureSprite2;
import rs.lib.texture.text.TextField;
import rs.lib.util.ObjectUtils;
import app.AppController;
import yo.host.Host;
import yo.lib.gl.GlResources;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.repository.Options;

/**
 * displays city or geolocation name, receives clicks and enabled/disabled and pressed states<br>
 *
 */
public class LocationButton extends SkinControl {
	private Tween positionTween;
	private TextField label;
	private TextureSprite2 geoIcon;
	private TextureSprite2 searchIcon;
	/**
	 * Keys looked up on the view controller in updateColors, set through setNormalStyle and
	 * setFocusedStyle.
	 */
	private String normalStyleName;
	private String focusedStyleName;
	private Listener colorSchemeListener = (event)->{
		updateColors();
	};

	private AppController host;
	/**
	 * Input is ignored while the button is not interactive. A down event presses it, a move keeps
	 * it pressed only while the pointer still hits, and an up event releases it and activates on a
	 * hit.
	 */
	private Listener motionListener = (ev)->{
		PointerEvent event = (PointerEvent) ev;
		if (!this.isInteractive()) return;
	    if (event.isDown()) onTouchDown(event);
	    else if (event.isMove()) onTouchMove(event);
	    else if (event.isUp()) onTouchUp(event);
	};
	
	/**
	 * Location changes are deferred with callSoon on this control's thread controller, so refresh
	 * runs there instead of inside the manager's dispatch.
	 */
	private Listener locationListener = (ev)->{
		getThreadController().callSoon(()->{
			refresh();
			return null;
		});
	};
	public EventDispatcher clickSignal = new EventDispatcher();

	private float targetY  = Float.NaN;
	private boolean highlighted = false;
	
	public LocationButton(AppController host) {
		super(createSkin());
		this.host = host;
		setInteractive(true);
		setFocusable(true);

		SpriteAtlas atlas = GlResources.getInstance().uiAtlas;
		ViewController cv = host.getView().getStage().getViewController();
		float scale = cv.getScale();
		// The cast holds because createSkin builds a LayoutControl with a HorizontalLayout as the
		// skin.
		HorizontalLayout layout = (HorizontalLayout)((LayoutControl)this.getContent()).getLayoutAlgorithm();
		layout.setStartOffset(8 * scale);
		layout.setItemGap(16 * scale);
		layout.setEndSpacing(16 * scale);
		geoIcon = new TextureSprite2(atlas.getRegion("geo-location-arrow"));
		getContent().addChild(geoIcon);
		FontStyle lableFont = cv.getStageHolder().getFont();
		label = new TextField(lableFont);
		label.setText("?");
		// Fixed label width in scaled units, so at scale 2 the label is 650 wide.
		label.setWidth(325 * scale);
		this.invalidateAll();
		getContent().addChild(label);
		// Role 2 gets no search icon; searchIcon then stays null, and later code checks for that.
		if (host.getRole() != 2) {
			searchIcon = new TextureSprite2(atlas.getRegion("search"));
			getContent().addChild(searchIcon);
		}
	}
	
	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		ViewController c = getStage().getViewController();
		c.getChanged().add(colorSchemeListener);
		this.getOnMotion().add(motionListener);
		Host.getInstance().getModel().getLocationManager().onChange.add(locationListener);
	}

	@Override
	protected void doAfterChildrenAdded() {
		// refresh reads colors from the stage's view controller, so a stage is required here.
		if (this.getStage() == null) throw new IllegalStateException("stage is null");
		refresh();
	}

	@Override
	protected void doStageRemoved() {
		super.doStageRemoved();
		ViewController c = getStage().getViewController();
		c.getChanged().remove(colorSchemeListener);
		this.getOnMotion().remove(motionListener);
		Host.getInstance().getModel().getLocationManager().onChange.remove(locationListener);
	}
	
	public TextField getLabel() {
		return label;
	}

	private static LayoutControl createSkin() {
		HorizontalLayout layout = new HorizontalLayout();
		layout.setCrossAlignment(2);
		return new LayoutControl(layout);
	}
	
	@Override
	protected void doKeyAction(KeyInput event) {
		activate();
		event.consumed = true;
	}
	
	@Override
	protected void doKeyEvent(KeyInput event) {
	    // Only the first key-down of D-pad left fires the view controller's dispatcher; repeats
	    // from a held key are ignored.
	    if (   event.getKeyEvent().getAction() == KeyEvent.ACTION_DOWN
	        && event.getKeyEvent().getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT
	        && event.getKeyEvent().getRepeatCount() == 0 ) {
	    	getStage().getViewController().getDispatcher().fire();
	        event.consumed = true;
	    }
	}
	
	private void onTouchDown(PointerEvent event){
		setPressed(true);
    }


    private void onTouchMove(PointerEvent event){
    	setPressed(isHit());
    }


    private void onTouchUp(PointerEvent event){
    	setPressed(false);
        if (isHit()) {
            activate();
        }
    }

	private void refresh() {
    	LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
    	String locationId = locationManager.getSelectedId();
    	String landscapeId = locationManager.resolveId(locationId);
    	String cityId = locationManager.resolveCityId(locationId);
    	// Looks up the city info first and falls back to the info for the landscape id, logging
    	// each miss. If both lookups miss, the name becomes "?".
    	LocationInfo info = LocationInfoCollection.geti().get(cityId);
		if (info == null) {
			Crashlytics.logException(new RuntimeException("info missing for cityId=" + cityId + ", options...\n"  + Options.getRead().toString()));
			info = LocationInfoCollection.geti().get(landscapeId);		 
		}
        String name;
        if (info != null) {
        	name = info.getName();
        }
        else {
			Crashlytics.logException(new RuntimeException("info missing for cityId=" + cityId + ", options...\n"  + Options.getRead().toString()));
            name = "?";
        }
        
        String text;
        // Without a fixed home, an interactive button prompts to search instead of naming the
        // location; a non-interactive button always shows the name.
        if (locationManager.getFixedHomeId() == null && isInteractive()) {
        	text = LocaleManager.translate("Tap to search for a location");
        } else {
        	text = name;
        }
        label.setText(text);

        // The arrow appears only for the home location while geolocation is enabled.
        geoIcon.setVisible(locationManager.isGeoLocationEnabled() && Location.ID_HOME.equals(locationId));
        if (searchIcon != null) {
        	searchIcon.setVisible(isInteractive());
        }
        updateColors();
		
		// Invalidating the content and the whole control before apply lays out the new text and
		// icon visibility in one pass.
		getContent().invalidate();
		invalidateAll();
		apply();
	}
	
	private void updateColors()
	{
		ViewController c = getStage().getViewController();
		// A focused button is opaque white; otherwise color and alpha come from the two configured
		// style keys.
		int color = myIsFocused ? 0xffffff : c.getIntValue(focusedStyleName);
		float alpha = myIsFocused ? 1 : c.getFloatValue(normalStyleName);
		label.setColor(color);
		label.setAlpha(alpha);
		geoIcon.setColor(color);
		geoIcon.setAlpha(alpha);
		if (searchIcon != null) {
			searchIcon.setColor(color);
			searchIcon.setAlpha(alpha);
		}	
	}
	
	private void activate()
	{
		if (highlighted) {
			unhighlight();
		}
		
		clickSignal.dispatch(null);
	}
	
	public void setTargetY(float value) {
		// The first call jumps to the value without animation and builds the tween. Later calls
		// stop any running tween and start it toward the new target. Equal values return early.
		if (this.targetY == value) return;
		this.targetY = value;
		if (positionTween == null) {
			setY(value);
			positionTween = Tween.create(this, "y");
			positionTween.setDuration(250);
		}
		else {
			positionTween.setTo(value);
			if (positionTween.isRunning()) {
				positionTween.stop();
			}
			positionTween.start();
		}
	}

	public void setNormalStyle(String value) {
		if (ObjectUtils.equal(normalStyleName, value)) return;
		this.normalStyleName = value;
	}

	public void setFocusedStyle(String value) {
		if (ObjectUtils.equal(focusedStyleName, value)) return;
		this.focusedStyleName = value;
	}
	
	@Override
	public void setFocused(boolean value) {
		super.setFocused(value);
		updateColors();
	}

	/**
	 * Casts the default skin to HighlightableButton to start its highlight, then refreshes;
	 * activate ends the highlight.
	 */
	public void highlight() {
		this.highlighted = true;
		((HighlightableButton)getDefaultSkin()).startHighlight();
		refresh();
	}

	@Override
	public void setInteractive(boolean value) {
		// Refreshes only while on stage, because refresh needs the stage's view controller.
		super.setInteractive(value);
		if (this.getStage() != null) {
			refresh();
		}
	}
	
	private void unhighlight() {
		// Calling this without a prior highlight only logs a severe message.
		if (!highlighted) {
			AppLog.logSevere("Not in highlight state");
		}
		else {
			this.highlighted = false;
			((HighlightableButton)getDefaultSkin()).stopHighlight();
			refresh();
		}
	}
}
