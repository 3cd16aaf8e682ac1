/*
 * Draws the tooltip's background rectangle and an arrow sprite. For ALIGN_BELOW the arrow sits
 * above the box; for ALIGN_ABOVE it is flipped and moved below the box, at an anchor x clamped to
 * the box. Tooltip drives it through setAnchorX and setAlign, which lay it out again right away.
 */
package rs.lib.gl.control;

import rs.lib.gl.display.SizeableImage;
import rs.lib.texture.ColorRect;
import rs.lib.texture.TextureSprite2;

public class TooltipSkin extends SizeableImage {
    private int align;
    private float anchorX;
    private ColorRect background;
    private TextureSprite2 arrow;

    public TooltipSkin(TextureSprite2 arrow) {
        this.align = Tooltip.ALIGN_BELOW;
        this.anchorX = Float.NaN;
        this.background = new ColorRect();

        this.addChild(this.background);
        this.arrow = arrow;
        this.addChild(this.arrow);
    }

    @Override
    protected void layout() {
        float anchorX;
        // Layout is skipped until a width is known.
        if (!Float.isNaN(this.width)) {
            this.getStage().getViewController().getScale();
            if (this.align == Tooltip.ALIGN_BELOW) {
                this.arrow.setScaleY(1);
                this.arrow.setY((int) -this.arrow.getHeight());
            } else {
                if (this.align != Tooltip.ALIGN_ABOVE) {
                    throw new Error("Unexpected align=" + this.align);
                }

                this.arrow.setScaleY(-1);
                this.arrow.setY((int) (this.height + this.arrow.getHeight()));
            }

            anchorX = this.anchorX;
            // With no anchor the arrow is centred; otherwise the anchor is clamped to half an
            // arrow width from each edge, so with width 100 and arrow 10 an anchor of 2 becomes 5
            // and 120 becomes 95.
            this.arrow.setX((int) (Float.isNaN(anchorX) ?
                    this.width / 2 - this.arrow.getWidth() / 2 :
                    Math.max(Math.min(anchorX, this.width - this.arrow.getWidth() / 2), this.arrow.getWidth() / 2)));
            this.background.setSize(this.width, this.height);
        }

    }


    public void setAnchorX(float anchorX) {
        this.anchorX = anchorX;
        this.layout();
    }

    @Override
    public void setColor(int value) {
        this.background.setColor(value);
        this.arrow.setColorLight(value);
    }

    public TextureSprite2 getArrow() {
        return this.arrow;
    }

    public void setAlign(int value) {
        if (this.align != value) {
            this.align = value;
            this.layout();
        }

    }
}
