/*
 * Shows the weather provider's short name and an antenna icon inside a transparent button;
 * pressing it opens the weather link's URL. The constructor configures the button, and doAttach
 * sets the host's small font and subscribes onAction to the press event. doDetach removes that
 * listener, so attach and detach must be paired or the listener is added twice. update refreshes
 * the title and icon, and it enables the button only when a link URL exists.
 */
package yo.lib.gl.ui.inspector.phone;

import rs.lib.Engine;
import rs.lib.android.util.DeviceInfo;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.display.DisplayObject;
import rs.lib.gl.control.SkinnedButton;
import rs.lib.locale.LocaleManager;
import rs.lib.texture.GameStage;
import rs.lib.texture.TextureSprite2;
import rs.lib.texture.text.TextField;

import yo.lib.gl.GlResources;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.WeatherLink;

public class ProviderPart extends PhoneInspectorPart {

	private SkinnedButton myButton;
	private TextureSprite2 myAntennaImage;
	private TextureSprite2 myWundergroundImage;
	
	public ProviderPart() {
		float density = GameStage.Companion.getCurrentStage().getViewController().getScale();
		
		myButton = new SkinnedButton();
		myButton.name = "yo-transparent-button";
		myButton.init();
		
		myButton.holdEvents = true;
		myButton.setAlignment(SkinnedButton.ALIGN_LEFT);
		myButton.setAlphaKey("alpha");
		myButton.setColorKey("color");

		// One density unit of padding on every side.
		float p = density * 1;
		myButton.setPaddingTop(p);
		myButton.setPaddingBottom(p);
		myButton.setPaddingLeft(p);
		myButton.setPaddingRight(p);
		
		// Zero minimum sizes let the button shrink to its content, while minTouchHeight keeps the
		// touch target 50 density units tall.
		myButton.setMinHeight(0);
		myButton.setMinWidth(0);
		
		myButton.minTouchHeight = 50 * density;
	}
	
	@Override
	public void doAttach() {
		myButton.font = myHost.smallFontStyle;
		myButton.pressEvent.add(onAction);
	}
	
	@Override
	public void doDetach() {
		myButton.pressEvent.remove(onAction);
	}
	
	@Override
	public void update() {
		MomentModel model = myHost.getMomentModel();
		MomentWeather weather = model.weather;
		String providerId = weather.providerId;
        WeatherLink link = model.weather.link;
		String linkUrl = null;
		if (link != null) {
			linkUrl =  link.getUrl();
		}
		// The button is not interactive when there is no link or the link returns no URL.
		myButton.setInteractiveEnabled(linkUrl != null);
		String title = WeatherManager.getShortProviderName(providerId);
		// A provider id unknown to WeatherManager gives null, which is shown as the translated
		// "Unknown".
		if (title == null) {
            title = LocaleManager.translate("Unknown");
        }
		TextField tf = myButton.ensureTextField();
		tf.setText(title);
		
        // The antenna frame is fetched and set up once, then reused on every update.
        TextureSprite2 image = requestAntennaImage();
        myButton.setPendingLabel(image);
        myButton.validate();
	}
	
	@Override
	public DisplayObject getView() {
		return myButton;
	}
	
	/**
	 * Clears the current label first; a null image leaves the button with no image label.
	 */
	private void setImage(TextureSprite2 image) {
		myButton.setPendingLabel((TextureSprite2)null);
		if(image == null) return;
		myButton.setPendingLabel(image);
		myButton.validate();
	}
	
	private TextureSprite2 requestAntennaImage() {
		if(myAntennaImage == null) {
			myAntennaImage = GlResources.getInstance().uiAtlas.getFrame("antenna");
			myAntennaImage.setFiltering(1);
		}
		return myAntennaImage;
	}
	
	private TextureSprite2 requestWundergroundImage() {
		if(myWundergroundImage == null) {
			myWundergroundImage = GlResources.getInstance().uiAtlas.getFrame("wunderground_logo");
			TextureSprite2 image = myWundergroundImage;
			image.setKeepAspectRatio(true);
			image.setFiltering(1);
		}
		return myWundergroundImage;
	}
	
	/**
	 * Ignores presses while the host is not interactive or the weather has no link. The URL is
	 * read now, and opening it is queued through the main thread controller.
	 */
	private Listener<Event> onAction = (event)-> {
		if (!myHost.isInteractive()) {
			return;
		}
		MomentWeather weather = myHost.getMomentModel().weather;
		WeatherLink link = weather.link;
		if (link == null) {
			return;
		}
		
		String url = link.getUrl();
		Engine.getInstance().mainThreadController.callSoon(()->{
			DeviceInfo.openUrl(url);
			return null;
		});
	};
   
}
