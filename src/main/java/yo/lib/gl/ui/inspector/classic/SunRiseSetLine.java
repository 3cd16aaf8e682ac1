/*
 * Shows sunrise and sunset times side by side, each as an icon next to a text field. doAttach
 * builds the two labelled controls once. update rewrites both texts from the host's day model.
 * updateColor is shared with onSchemeChange so theme changes recolour both labels together.
 */
package yo.lib.gl.ui.inspector.classic;

import java.util.Locale;

import rs.lib.gl.control.LabeledControl;
import rs.lib.gl.control.LayoutControl;
import rs.lib.gl.scroll.layout.HorizontalLayout;
import rs.lib.texture.text.TextField;
import rs.lib.texture.GameStage;
import rs.lib.texture.TextureSprite2;
import rs.lib.Engine;
import rs.lib.display.DisplayObject;
import rs.lib.locale.LocaleManager;

import yo.lib.gl.GlResources;

public class SunRiseSetLine extends TabletInspectorLine {
	private LayoutControl myContainer;
	private LabeledControl mySunriseLabel;
	private LabeledControl mySunsetLabel;

	public SunRiseSetLine(){

	}

	/**
	 * Builds both labels only on the first attach. Each text is capped at 75 × density wide, and
	 * each label gets a start offset of 4 × density.
	 */
	public void doAttach() {
		if (myContainer == null) {
			float density =  GameStage.Companion.getCurrentStage().getViewController().getScale();
			HorizontalLayout layout = new HorizontalLayout();
            layout.setStartOffset(density * 10);
			myContainer = new LayoutControl(layout);

            float gap = 4 * density;

            TextField txt = new TextField(myHost.fontStyle);
            txt.alignment = 0;
            float width = 75 * density;
            txt.setMaxWidth(width);
            TextureSprite2 texture = GlResources.getInstance().uiAtlas.getFrame("sunrise");
            LabeledControl label = new LabeledControl(texture, txt);
            mySunriseLabel = label;
            myContainer.addChild(label);
            label.setStartOffset(gap);
            ((HorizontalLayout)label.getLayoutAlgorithm()).setCrossAlignment(2);

            txt = new TextField(myHost.fontStyle);
            txt.alignment = 0;
            txt.setMaxWidth(75 * density);
            texture = GlResources.getInstance().uiAtlas.getFrame("sunset");
            label = new LabeledControl(texture, txt);
            mySunsetLabel = label;
            myContainer.addChild(label);
            label.setStartOffset(gap);
            ((HorizontalLayout)label.getLayoutAlgorithm()).setCrossAlignment(2);
		}

	}

	public void doDetach() {

	}

	public void update() {
		String text;

		// A time of 0 is treated as "no sunrise". For example, during polar day or polar night the
		// translated "Absent" is shown, lower-cased in the default locale.
		long time = myHost.getMomentModel().day.getSunRiseSetTime().getSunrise();
		if (time != 0) {
			text = Engine.getInstance().getTimeFormat().formatSeconds(time, false, true);
		} else {
			text = LocaleManager.translate("Absent").toLowerCase(Locale.getDefault());
		}

		mySunriseLabel.setText(text);
		time = myHost.getMomentModel().day.getSunRiseSetTime().getSunset();
		if (time != 0) {
			text = Engine.getInstance().getTimeFormat().formatSeconds(time, false, true);
		} else {
			text = LocaleManager.translate("Absent").toLowerCase(Locale.getDefault());
		}

		mySunsetLabel.setText(text);

		// Invalidates the container so it lays out again after the text widths change.
		myContainer.invalidate();
		updateColor();
	}

	public void onSchemeChange() {
		updateColor();
	}

	private void updateColor() {
		int color = myHost.getTextColor();
		float alpha = myHost.getTextAlpha();

		mySunriseLabel.setColor(color);
		mySunriseLabel.setAlpha(alpha);

		mySunsetLabel.setColor(color);
		mySunsetLabel.setAlpha(alpha);
	}

	public DisplayObject getView() {
		return myContainer;
	}
}
