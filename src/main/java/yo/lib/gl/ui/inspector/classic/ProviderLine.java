/*
 * Shows a button labelled with the weather provider's short name and an antenna icon. Pressing it
 * opens the provider's link in an external viewer. The button is built in the constructor.
 * doAttach and doDetach add and remove the press listener as a pair, so a line that is attached
 * twice does not fire twice.
 */
package yo.lib.gl.ui.inspector.classic;

import android.content.Intent;
import android.net.Uri;

import rs.lib.AppLog;
import rs.lib.gl.control.SkinnedButton;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.texture.GameStage;
import rs.lib.texture.TextureSprite2;
import rs.lib.Engine;
import rs.lib.display.DisplayObject;
import rs.lib.locale.LocaleManager;

import yo.lib.gl.GlResources;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.WeatherLink;

public class ProviderLine extends TabletInspectorLine {
	/**
	 * Reads the link when the button is pressed rather than when the line was updated. It does
	 * nothing while the host is not interactive. The activity start is posted through callSoon to
	 * the main thread controller.
	 */
	private Listener<Event> onAction = event -> {
		if (myHost.isInteractive()) {
			MomentWeather weather = myHost.getMomentModel().weather;
			WeatherLink link = weather.link;
			if (link != null) {
				String url = link.getUrl();
				Engine.getInstance().mainThreadController.callSoon(() -> {
					if (url == null) {
						AppLog.logSevere("url missing");
					} else {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// Sets NEW_TASK because the engine context handed to startActivity is not
						// assumed to be an Activity.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setData(Uri.parse(url));

						Engine.getInstance().getContext().startActivity(intent);
					}
					return null;
				});
			}
		}
	};

	private SkinnedButton myButton;

	private TextureSprite2 myAntennaImage;

	/**
	 * Reads the current stage's density at construction, so a stage must already exist. Minimum
	 * sizes are 0 so the button hugs its label, while minTouchHeight keeps a 50 × density tall hit
	 * area.
	 */
	public ProviderLine() {
		float density = GameStage.Companion.getCurrentStage().getViewController().getScale();
		myButton = new SkinnedButton();
		myButton.name = "yo-transparent-button";
		myButton.init();
		myButton.holdEvents = true;
		myButton.setAlignment(SkinnedButton.ALIGN_LEFT);
		myButton.setAlphaKey("alpha");
		myButton.setColorKey("color");
		float padding = density;
		myButton.setPaddingTop(padding);
		myButton.setPaddingBottom(padding);
		myButton.setPaddingLeft(padding);
		myButton.setPaddingRight(padding);


		myButton.setMinHeight(0);
		myButton.setMinWidth(0);
		myButton.minTouchHeight = 50 * density;
	}

	public void doAttach() {
		myButton.pressEvent.add(this.onAction);
		// Sets the font here because the host's styles are only available once myHost is set.
		myButton.font = myHost.smallFontStyle;
	}

	public void doDetach() {
		myButton.pressEvent.remove(this.onAction);
	}

	public void update() {
		MomentWeather weather = myHost.getMomentModel().weather;
		// The line is hidden when there is no weather or the weather has expired.
		boolean ok = weather.have && !weather.isExpired();

		if (ok) {
			String providerId = weather.providerId;

			WeatherLink link = myHost.getMomentModel().weather.link;

			String url = link != null ? link.getUrl() : null;

			// With no link URL the button stays visible but takes no input.
			myButton.setInteractiveEnabled(url != null);

			String shortTitle = WeatherManager.getShortProviderName(providerId);
			if (shortTitle == null) {
				// Falls back to a translated "Unknown" when the provider id has no short name.
				shortTitle = LocaleManager.translate("Unknown");
			}
			myButton.ensureTextField().setText(shortTitle);

			TextureSprite2 texture = requestAntennaImage();
			myButton.setPendingLabel(texture);

			myButton.validate();
		}

		myButton.setVisible(ok);

	}

	public DisplayObject getView() {
		return myButton;
	}

	/**
	 * Clears the label first, so passing null leaves the button without an image.
	 */
	private void setImage(TextureSprite2 texture) {
		this.myButton.setPendingLabel((TextureSprite2)null);
		if (texture != null) {
			this.myButton.setPendingLabel(texture);
			this.myButton.validate();
		}
	}

	/**
	 * Fetches the antenna frame from the atlas and sets its filtering only on the first call, then
	 * reuses it.
	 */
	private TextureSprite2 requestAntennaImage() {
		if (myAntennaImage == null) {
			myAntennaImage = GlResources.getInstance().uiAtlas.getFrame("antenna");
			this.myAntennaImage.setFiltering(1);
		}
		return myAntennaImage;
	}
}
