/*
 * A horizontal row of an optional icon followed by a text label, arranged by HorizontalLayout with
 * cross alignment 2.
 */
package rs.lib.gl.control;

import rs.lib.gl.scroll.layout.HorizontalLayout;
import rs.lib.texture.TextureSprite2;
import rs.lib.texture.text.TextField;
import rs.lib.util.ObjectUtils;

public class LabeledControl extends LayoutControl {
    private TextField label;

    public LabeledControl(TextField label) {
        this(null, label);
    }

    public LabeledControl(TextureSprite2 icon, TextField label) {
        super(new HorizontalLayout());
        HorizontalLayout layout = (HorizontalLayout) this.layoutAlgorithm;
        layout.setCrossAlignment(2);
        if (icon != null) {
            this.addChild(icon);
        }
        this.addChild(label);
        this.label = label;
    }

    /**
     * Passes the leading offset straight to the horizontal layout.
     */
    public void setStartOffset(float value) {
        HorizontalLayout layout = (HorizontalLayout) this.layoutAlgorithm;
        layout.setStartOffset(value);
    }

    /**
     * Layout is invalidated only when the text differs, so setting equal text causes no relayout.
     */
    public void setText(String text) {
        if (!ObjectUtils.equal(this.label.getText(), text)) {
            this.label.setText(text);
            this.invalidate();
        }
    }

    public TextField getLabel() {
        return label;
    }
}
