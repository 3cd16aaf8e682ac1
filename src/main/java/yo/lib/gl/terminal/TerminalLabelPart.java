/*
 * Creates a centered text label with the location title when the part attaches, sized from the
 * stage's medium font. The label is rebuilt when the stage model changes as a whole or its
 * location changes.
 */
package yo.lib.gl.terminal;

import rs.lib.core.display.font.FontStyle;
import rs.lib.texture.text.TextField;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class TerminalLabelPart extends LandscapePart {
	private TextField label;
	
	public TerminalLabelPart() {
	}
	
	@Override
	protected void doAttach() {
		FontStyle fontStyle = getYoStage().mediumFontStyle;
		label = new TextField(fontStyle);
		label.name = "label_mc";
		float defaultSize = 18;
		float measureSize = fontStyle.getTextSize();
		// Scales the font so its text size maps to 18 vector units, e.g. with vs 1.0666667 and a
		// font size of 24: 18 × 1.0666667 / 24 = 0.8.
		float scale = defaultSize * getVectorScale() / measureSize;
		
		label.setAlignment(1);
		label.setScaleX(scale);
		label.setScaleY(scale);
		
		getContentContainer().addChild(label);
		
		updateLabel();
	}

	@Override
	protected void doDispose() {
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.momentModelDelta != null && delta.momentModelDelta.location != null) {
			updateLabel();
		} else if (delta.light) {
			refresh();
		}
	}

	private void updateLabel() {
		// Model changes can arrive before doAttach has created the label, so this returns early
		// then.
		if (label == null) return;
		String value = stageModel.getLocation().getInfo().formatTitle();
		// A missing title is shown as empty text.
		if (value == null) value = "";
		float scale = getVectorScale();
		label.setText(value);
		// Centers the scaled label on x = 403 × scale and puts its bottom edge at y = 70 × scale.
		float x = 403 * scale - label.getWidth() * label.getScaleX()/2;
		float y = 70 * scale - label.getHeight() * label.getScaleY();
		label.setX(x);
		label.setY(y);
		refresh();
	}

	private void refresh() {
	}

}
