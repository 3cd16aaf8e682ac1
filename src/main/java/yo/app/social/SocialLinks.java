/*
 * Draws a footer with a social link on the left and the forecast provider link on the right. The
 * constructor picks the social page at random and subscribes to location, landscape and
 * landscape-view changes, each of which only invalidates. doLayout then chooses between that page
 * and the photo author of a picture landscape, and fits the forecast link into the remaining
 * width. doInit needs the stage for its scale and creates both links, so it must run before
 * doLayout. Taps open the chosen URL on the main thread.
 */
package yo.app.social;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import rs.lib.AppLog;
import rs.lib.DisplayConfig;
import rs.lib.Engine;
import rs.lib.android.util.DeviceInfo;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.core.display.font.FontStyle;
import rs.lib.gl.control.Control;
import rs.lib.gl.control.LabeledControl;
import rs.lib.locale.LocaleManager;
import rs.lib.texture.ColorRect;
import rs.lib.texture.PointerEvent;
import rs.lib.texture.text.TextField;
import rs.lib.util.ObjectUtils;

import yo.app.hud.LandscapeHud;
import yo.host.Host;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.lib.model.location.Location;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.part.WeatherLink;

public class SocialLinks extends Control {
	private LandscapeHud host;
	public FontStyle fontSource;
	private LabeledControl forecastLink;
	private String siteUrl;
	private Location location;
	private Landscape landscape;
	private LabeledControl socialLink;
	private String siteAddress;
	private String siteName;
	public SocialLinks(LandscapeHud hud) {
		host = hud;
		location = hud.getApp().getModel().getLocation();
		location.onChange.add(myLocationChange);
		YoStage stage = hud.stage;
		stage.onLandscapeChange.add(myLandscapeChange);
		landscape = stage.getLandscape();
		if (landscape != null) {
			landscape.onViewChange.add(myViewChange);
		}

		// Pick one of the social pages at random
		String site = "Nimbo.example";
		String siteAddress = "http://nimbo.example?ref=android";
		double x = Math.random();
		boolean isRu = ObjectUtils.equal(LocaleManager.normalizeLocale(LocaleManager.getLocale()), "ru");
		// A Russian locale takes a locale-specific page on half the draws, using a second random
		// value. When that draw fails, or for other locales, x picks one of four 20% bands: x =
		// 0.5 falls in the third band, and x of 0.8 or more keeps the default.
		if (isRu && Math.random() < 0.5) {
			site = "ВКонтакте/Nimbo";
			siteAddress = "http://vk.com/nimbo";
		}
		else if (x < 0.2) {
			site = "Reddit/Nimbo";
			siteAddress = "https://www.reddit.com/r/Nimbo";
		}
		else if (x < 0.4) {
			site = "Instagram/Nimbo";
			siteAddress = "http://instagram.com/nimbo";
			// Russian locales get a separate address in this band.
			if (isRu) siteAddress = "http://instagram.com/nimbo.ru";
		}
		else if (x < 0.6) {
			site = "facebook/Nimbo";
			siteAddress = "http://facebook.com/nimbo";
		}
		else if (x < 0.8) {
			site = "Twitter/@Nimbo";
			siteAddress = "http://twitter.com/nimbo";
		}
		this.siteName = site;
		this.siteAddress = siteAddress;
	}
	

	@Override
	protected void doInit() {
		float d = getStage().getViewController().getScale();
		int color = getTextColor();
		// The margin is two scaled units; both links get a 44-unit minimum touch height so short
		// text stays easy to tap.
		margin = (int)(2 * d);
		
		TextField socialLabel = new TextField(fontSource);
		socialLabel.setColor(color);
		socialLink = new LabeledControl(null, socialLabel);
		addChild(socialLink);
		socialLink.setInteractive(true);
		socialLink.name = "socialLink";
		socialLink.buttonMode = true;
		socialLink.minTouchHeight = 44 * d;
		socialLink.getOnMotion().add(socialClickListener);
		
		TextField forecastLinkLabel = new TextField(fontSource);
		forecastLinkLabel.setColor(color);
		forecastLink = new LabeledControl(null, forecastLinkLabel);
		addChild(forecastLink);
		forecastLink.setInteractive(true);
		forecastLink.buttonMode = true;
		forecastLink.minTouchHeight = 44*d;
		// The forecast link starts interactive with its listener attached; updateForecastLink
		// detaches both if the forecast has no URL.
		forecastLink.getOnMotion().add(forecastClickListener);
	}

	@Override
	protected void doDispose() {
		// Unsubscribes from the stage, the location and the current landscape so they stop
		// invalidating this control.
		host.stage.onLandscapeChange.remove(myLandscapeChange);
		socialLink.getOnMotion().remove(socialClickListener);
		socialLink = null;
		location.onChange.remove(myLocationChange);
		location = null;
		if (landscape != null) {
			landscape.onViewChange.remove(myViewChange);
			landscape = null;
		}
		host = null;
	}

	private final Listener<Event> myLandscapeChange = new Listener() {
			@Override
			public void onEvent(Object event) {
				handleEvent((Event)event);
			}
		
		public  void handleEvent(Event e) {
			// Moves the view-change subscription from the previous landscape to the new one, so
			// only the current landscape triggers a relayout.
			Landscape landscape = host.stage.getLandscape();
			if (SocialLinks.this.landscape != null) {
				SocialLinks.this.landscape.onViewChange.remove(myViewChange);
			}
			landscape.onViewChange.add(myViewChange);
			SocialLinks.this.landscape = landscape;
			invalidate();
		}
	};

	private Listener<Event> myViewChange = e->invalidate();
	private Listener<Event> myLocationChange = e->invalidate();
	private Listener<Event> socialClickListener = new Listener() {
		@Override
		public void onEvent(Object event) {
			handleEvent((Event)event);
		}
	
		public void handleEvent(Event e) {
			// Acts only on pointer up over the link; siteUrl is null until the first doLayout, so
			// earlier taps do nothing.
			if (!((PointerEvent)e).isUp()) return;
			if (!socialLink.isHit() || siteUrl == null) return;

			Engine.getInstance().mainThreadController.callSoon(() -> {
				DeviceInfo.openUrl(siteUrl);
				return null;
			});
		}
	};
	private Listener<Event> forecastClickListener = new Listener() {
		@Override
		public void onEvent(Object event) {
			handleEvent((Event)event);
		}
	
		public void handleEvent(Event e) {
			if (!((PointerEvent)e).isUp()) return;
			if (!forecastLink.isHit()) return;
			// The URL is read at tap time, so it reflects the current forecast; a link without a
			// URL is logged and ignored.
			WeatherLink weatherLink = location.weather.forecast.getWeatherLink();
			if (weatherLink != null) {
				String weatherSiteUrl = weatherLink.getUrl();
				if (weatherSiteUrl == null) {
					AppLog.logSevere("url missing");
					return;
				}

				Engine.getInstance().mainThreadController.callSoon(() -> {
					// When no app can handle the URL, or the start is refused, the error is logged
					// and not propagated.
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// NEW_TASK lets the view intent start from a context that is not an
						// activity.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setData(Uri.parse(weatherSiteUrl));
						Engine.getInstance().getContext().startActivity(intent);
					}
					catch (ActivityNotFoundException ex) {
						AppLog.logException(ex);
					}
					catch (SecurityException ex) {
						AppLog.logException(ex);
					}
					return null;
				});
			}
		}
	};
	private int margin;

	@Override
	protected void doLayout() {
		// The background is created on first show, inserted at index 0 so it draws behind both
		// links, and removed from its parent when hidden.
		if (backgroundVisible) {
			ColorRect bg = getBackground();
			if (bg.parent == null) {
				addChildAt(bg, 0);
			}
			bg.setX(0);
			bg.setY(0);
			bg.setSize(getWidth(), getHeight());
		}
		else {
			if (background != null && background.parent != null) {
				background.parent.removeChild(background);
			}
		}

		float d = getStage().getViewController().getScale();
		float controlY = 0;
		LabeledControl sLink = socialLink;
		// On phones the links sit at the vertical center; on other devices they sit 2 scaled units
		// below it.
		controlY = DisplayConfig.isPhone ? 0 : 2 * d;
		String name = siteName;
		// siteUrl is reset to the random page on every layout and then replaced by the photo URL
		// for a picture landscape with an author, so the link follows landscape changes.
		siteUrl = siteAddress;
		Landscape landscape = host.stage.getLandscape();
		if (landscape != null) {
			LandscapeInfo info = landscape.info;
			// A landscape without info stops the layout with an exception that reports its
			// disposal and init state.
			if (info == null) throw new RuntimeException("lanscapeInfo is null, landscape=" + landscape + ", landscape.isDisposed()=" + landscape.isDisposed() + ", landscape.isInitialised()=" + landscape.isInitialised());
			if (ObjectUtils.equal(info.getManifest().getType(), "picture")) {
				LandscapeViewManifest manifest = landscape.getView().getInfo().getManifest();
				String photoAuthor = manifest.getPhotoAuthor();
				if (photoAuthor != null) {
					siteUrl = manifest.getPhotoUrl();
					name = photoAuthor;
				}
			}
		}
		sLink.setText(name);
		sLink.apply();
		sLink.setX((float)Math.floor(margin));
		sLink.setY((float)Math.floor(getHeight() / 2 + controlY - sLink.getHeight() / 2));
		int linkRight = (int)(sLink.getX() + sLink.getWidth());

		LabeledControl fLink = forecastLink;
		// The forecast link gets the width to the right of the social link minus a 10-unit scaled
		// gap: width 400, a link ending at 150 and scale 2 give 230.
		float w = getWidth() - (linkRight + 10 * d);
		updateForecastLink((int)w);
		fLink.apply();
		float x = fLink.getWidth();
		// The link is right-aligned against actualWidth, using its own width and the margin.
		fLink.setX((float)Math.floor((actualWidth - x - margin)));
		float y = getHeight() / 2 + controlY - fLink.getHeight() / 2;
		fLink.setY((float)Math.floor(y));
	}

	private void updateForecastLink(int width) {
		float d = getStage().getViewController().getScale();
		
		String locationId = location.getId();
		// The title names the forecast provider resolved for this location.
		String providerId = location.getManager().resolveProviderId(locationId, "forecast");
		String providerTitle = WeatherUtil.formatForecastProvider(providerId);
		
		forecastLink.setText(providerTitle);
		
		WeatherLink weatherLink = location.weather.forecast.getWeatherLink();
		boolean hasUrl = (weatherLink != null ? weatherLink.getUrl() : null) != null;
		
		// The listener and touch settings change only when URL availability flips, so repeated
		// layouts never add the listener twice.
		if (forecastLink.isInteractive() != hasUrl) {
			if (hasUrl) {
				forecastLink.getOnMotion().add(forecastClickListener);
			}
			else {
				forecastLink.getOnMotion().remove(forecastClickListener);
			}
			forecastLink.setInteractive(hasUrl);
			forecastLink.buttonMode = hasUrl;
			forecastLink.minTouchHeight = 44*d;
			// The label color is reapplied here because getTextColor depends on license state and
			// background visibility.
			forecastLink.getLabel().setColor(getTextColor());
		}
	}
	

	
	private boolean backgroundVisible = false;
	private ColorRect background;
	
	
	public void setBackgroundVisible(boolean value) {
		// An unchanged value returns without a relayout; a change invalidates so doLayout adds or
		// removes the background.
		if (backgroundVisible == value) return;
		backgroundVisible = value;
		invalidate();
	}
	
	/**
	 * Created once on first use and kept while hidden; its vertex colors are set only at creation.
	 */
	private ColorRect getBackground() {
		if (background == null) {
			background = new ColorRect();
			background.setVertexColor24(0, 0);
			background.setVertexColor24(1, 0);
			background.setVertexColor24(2, 0xcc000000);
			background.setVertexColor24(3, 0xcc000000);	
		}
		return background;
	}
	
	private int getTextColor() {
		// The text color depends on whether the license is locked, and a visible background
		// overrides both choices with a third color.
		int color = Host.getInstance().getModel().getLicenseManager().isLocked() ? 0xa0A0A0 : 0x505050;
		if (backgroundVisible) color = 0xaaaaaa;
		return color;
	}

}
