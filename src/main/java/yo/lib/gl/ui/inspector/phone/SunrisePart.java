/*
 * Shows the sunrise time of the host's current day next to a sunrise icon. doAttach builds the
 * labeled control only once. update formats the time, and updateColor applies the host text colour
 * and alpha after each update and on a scheme change.
 */
package yo.lib.gl.ui.inspector.phone;

import java.util.Locale;

import rs.lib.Engine;
import rs.lib.display.DisplayObject;
import rs.lib.gl.control.LabeledControl;
import rs.lib.gl.scroll.layout.HorizontalLayout;
import rs.lib.locale.LocaleManager;
import rs.lib.texture.GameStage;
import rs.lib.texture.TextureSprite2;
import rs.lib.texture.text.TextField;

import yo.lib.gl.GlResources;
import yo.lib.model.location.moment.MomentModel;

public class SunrisePart extends PhoneInspectorPart {
	private LabeledControl myLabel;
	
	public SunrisePart() {
	}
	
	@Override
	public void doAttach() {
		if(myLabel == null) {
			// Gap of 4 density units between the icon and the text.
			float gap =  4 * GameStage.Companion.getCurrentStage().getViewController().getScale();
			TextField tf = myHost.createSimpleTextField("[sunrise]");
			TextureSprite2 image = GlResources.getInstance().uiAtlas.getFrame("sunrise");
			myLabel = new LabeledControl(image, tf);
			myLabel.setStartOffset(gap);
			// The cast relies on LabeledControl using a HorizontalLayout; the cross alignment of 2
			// is the same one PressurePart uses.
			HorizontalLayout hl = (HorizontalLayout)myLabel.getLayoutAlgorithm();
			hl.setCrossAlignment(2);
		}
	}
	
	@Override
	public void doDetach() {
	}

	@Override
	public void update() {
		MomentModel momentModel = myHost.getMomentModel();
		long t = momentModel.day.getSunRiseSetTime().getSunrise();
		String value = "";
		// A sunrise time of 0 is shown as the translated "Absent", lowercased in the default
		// locale. Any other value is formatted in seconds by the engine's time format.
		if (t != 0) {
			value += Engine.getInstance().getTimeFormat().formatSeconds(t, false, true);
		}
		else {
			value = LocaleManager.translate("Absent").toLowerCase(Locale.getDefault());
		}
		myLabel.getLabel().setText(value);
		updateColor();
	}
	
	@Override
    public void onSchemeChange () {
        updateColor();
    }

	private void updateColor() {
        myLabel.setColor(myHost.getTextColor());
        myLabel.setAlpha(myHost.getTextAlpha());
    }

	@Override
	public DisplayObject getView() {
		return myLabel;
	}
}
