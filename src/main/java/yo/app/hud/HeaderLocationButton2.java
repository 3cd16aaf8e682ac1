/*
 * Wraps a HeaderLocationButton that shows the selected location's title and subtitle, a
 * geo-location arrow and, for app role 1, a search icon. Location manager changes schedule
 * updateTitle on the container's thread, view controller changes recolor the icons, and pointer
 * events drive the pressed state until a release over the button dispatches onSearch.
 * enterInitialSearch highlights the button's default skin until that release ends it. dispose
 * removes the three listeners the constructor adds.
 */
package yo.app.hud;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import rs.lib.AppLog;
import rs.lib.DisplayConfig;
import rs.lib.Engine;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.l.c.host.ViewController;
import rs.lib.event.EventDispatcher;
import rs.lib.gl.control.HighlightableButton;
import rs.lib.gl.sprite.SpriteAtlas;
import rs.lib.locale.LocaleManager;
import rs.lib.texture.PointerEvent;
import rs.lib.texture.TextureSprite2;
import rs.lib.util.ObjectUtils;

import app.AppController;
import yo.host.FeatureFlags;
import yo.host.Host;
import yo.lib.gl.GlResources;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

public class HeaderLocationButton2 {
	/**
	 * Dispatched with a null payload after each qualifying release over the button.
	 */
	public EventDispatcher onSearch = new EventDispatcher();
	private AppController app;
	private ButtonBar container;
	private HeaderLocationButton button;
	private TextureSprite2 arrowIcon;
	private TextureSprite2 searchIcon;
	private Listener motionListener = new Listener() {
		public void onEvent (Object e) {
			handle((Event)e);
		}
		public void handle(Event e) {
			PointerEvent event = (PointerEvent)e;
			// Pointer events are ignored while the button is non-interactive, so its pressed state
			// stays as it was.
			if (!button.isInteractive()) return;
			if (event.isDown()) onPress(event);
			else if (event.isMove()) onHold(event);
			else if (event.isUp()) onRelease(event);
		}
	
	};
	private Listener colorListener = (e)->updateColors();
	private Listener locationChangeListener = new Listener() {
		public void onEvent (Object e) {
			handle((Event)e);
		}
		
		public void handle(Event e) {
			// The title is rebuilt on the container's thread controller, not inside the change
			// callback.
			container.getThreadController().callSoon(()->{
				updateTitle();
				return null;
			});
		}
	};
	/**
	 * True from enterInitialSearch until the next closeSearch; exitInitialSearch checks it before
	 * stopping the highlight.
	 */
	private boolean initialSearchActive = false;

	public HeaderLocationButton2(AppController app, ButtonBar container) {
		ViewController vc = app.getView().getStage().getViewController();
		float scale = vc.getScale();

		this.app = app;
		this.container = container;

		SpriteAtlas atlas = GlResources.getInstance().uiAtlas;
		
		button = new HeaderLocationButton(container);
		button.name = "location-button";
		button.setInteractive(true);
		button.supportsRtl = true;
		// Left padding leaves room for the arrow icon, e.g. scale 2 gives 104 on tablets and 72
		// otherwise.
		button.paddingLeft = DisplayConfig.isTablet ?  (int)(52 * scale) : (int)(36 * scale);

		arrowIcon = new rs.lib.texture.TextureSprite2(atlas.getRegion("geo-location-arrow"));
		
		button.geoLocationIcon = arrowIcon;
		button.addChild(arrowIcon);
		button.setTertiaryText("?");
		// The search icon exists only for role 1, which is why updateColors checks it for null.
		if(this.app.getRole() == 1) {
			searchIcon = new TextureSprite2(atlas.getRegion("search"));
			button.addChild(searchIcon);
			button.searchIcon = searchIcon;
		}
		Host.getInstance().getModel().getLocationManager().onChange.add(this.locationChangeListener);
		this.updateTitle();
		button.getOnMotion().add(this.motionListener);
		vc.getChanged().add(this.colorListener);
	}

	public void dispose() {
		Host.getInstance().getModel().getLocationManager().onChange.remove(this.locationChangeListener);
		this.button.getOnMotion().remove(this.motionListener);
		this.app.getView().getStage().getViewController().getChanged().remove(this.colorListener);
	}

	private void onPress(PointerEvent e) {
		button.setPressed(true);
	}

	private void onHold(PointerEvent e) {
		// While moving, pressed follows whether the pointer is still over the button, so sliding
		// off un-presses it.
		button.setPressed(button.isHit());
	}

	private void onRelease(PointerEvent e) {
		button.setPressed(false);

		// Search closes only when the pointer is still over the button and the action is not 3.
		if (button.isHit() && e.getAction() != 3) closeSearch();
	}

	@TargetApi(23)
	private void updateTitle() {
		LocationManager lm = Host.getInstance().getModel().getLocationManager();
		String locationId = lm.getSelectedId();
		String resolvedId = lm.resolveId(locationId);
		LocationInfoCollection coll = LocationInfoCollection.geti();
		LocationInfo info = coll.get(resolvedId);
		// The resolved id must have an entry in LocationInfoCollection; otherwise the title update
		// throws.
		if (info == null) throw new RuntimeException("info missing for locationId=" + resolvedId);

		boolean isAndroidLocationAvaibility = true;
		// From API 23 the fine-location permission is checked at runtime and 0 means granted;
		// older versions count as available.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int check = this.app.getContext().checkSelfPermission("android.permission.ACCESS_FINE_LOCATION");
			if (check != 0) isAndroidLocationAvaibility = false;
		}

		boolean isHome = Location.ID_HOME.equals(locationId);
		// The arrow shows only for the home location when geo location is enabled in the manager
		// and on Android and the permission is granted.
		boolean isKnownLocationIcon = isHome && lm.isGeoLocationEnabled() && lm.isAndroidGeoLocationEnabled() && isAndroidLocationAvaibility;

		this.arrowIcon.setVisible(isKnownLocationIcon);

		String subTitle;
		// Without a fixed home id only the search prompt is set; primary and secondary texts keep
		// their earlier values.
		if (lm.getFixedHomeId() == null) {
			subTitle = LocaleManager.translate("Tap to search for a location");
			button.setTertiaryText(subTitle);
		} else {
			String primaryTitle = info.formatTitle();
			subTitle = info.formatSubtitle();
			
			boolean gpsLocation = isHome && lm.isGeoLocationEnabled();

			boolean hideSubtitle = false;
			// For GPS home the subtitle hides unless show_region_in_header is set, and always
			// hides for a district whose feature code counts as a populated place.
			if (gpsLocation) {
				FeatureFlags features = Host.getInstance().getPreferences();
				hideSubtitle = !features.getBoolean("show_region_in_header");
				if(info.getServerInfo().isDistrict() && isPopulatedPlace(info)){
					hideSubtitle = true;
				}
			}

			if (hideSubtitle) subTitle = null;
			// A null title shows as empty and is reported to analytics instead of failing.
			if (primaryTitle == null) {
				primaryTitle = "";
				AppLog.logAnalyticsAssert("HeaderLocationButton, title is null", "id=" + info.getId() + ", name=" + info.getName());
			}
			button.setPrimaryText(primaryTitle);
			button.setSecondaryText(subTitle);
		}

		updateColors();

		button.invalidate();
		container.invalidate();
	}

	private void updateColors() {
		// Before the button is on a stage there is no view controller to read colors from, so
		// nothing is applied until colorListener fires.
		if (button.getStage() == null) return;

		button.applyColors();

		ViewController vc = button.getStage().getViewController();
		int color = vc.getIntValue("color");
		float alpha = vc.getFloatValue("alpha");

		arrowIcon.setColor(color);
		// The arrow is drawn at 70% of the theme alpha (alpha 1 gives 0.7); the search icon uses
		// the full alpha.
		arrowIcon.setAlpha(0.7f * alpha);

		if (searchIcon != null) {
			searchIcon.setColor(color);
			searchIcon.setAlpha(alpha);
		}
	}

	public void enterInitialSearch() {
		Bundle b = new Bundle();
		Engine.getInstance().firebaseAnalytics.logEvent("enter_initial_search", b);

		this.initialSearchActive = true;
		HighlightableButton defaultSkin = (HighlightableButton) this.button.getDefaultSkin();
		defaultSkin.startHighlight();

		updateTitle();
	}

	private void exitInitialSearch() {
		Bundle b = new Bundle();
		Engine.getInstance().firebaseAnalytics.logEvent("exit_initial_search", b);

		// The analytics event is logged even when this guard returns early.
		if (!this.initialSearchActive) {
			AppLog.logSevere("Not in highlight state");
			return;
		}
		this.initialSearchActive = false;

		HighlightableButton defaultSkin = (HighlightableButton) this.button.getDefaultSkin();
		defaultSkin.stopHighlight();
		updateTitle();
	}

	private void closeSearch() {
		if (this.initialSearchActive) exitInitialSearch();
		onSearch.dispatch(null);
	}

	public HeaderLocationButton getButton() {
		return button;
	}

	/**
	 * True when the feature code is exactly PPLX or starts with ADM, e.g. ADM2; a null code gives
	 * false.
	 */
	private boolean isPopulatedPlace(LocationInfo info){
		String code = info.getServerInfo().getFeatureCode();
		return code != null &&
				(ObjectUtils.equal(code,"PPLX") ||
						(code.indexOf("ADM")==0));
	}
}
