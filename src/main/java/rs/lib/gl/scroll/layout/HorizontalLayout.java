/*
 * Lays out display objects in a row, left-to-right or mirrored, and reports the measured and
 * chosen size in a LayoutResult. layout works in three passes. First it walks the children,
 * placing each at a running position that advances by its width plus startOffset. Next it sets
 * each placed item's cross-axis position from crossAlignment. Last, if the row is shorter than the
 * chosen width, it shifts items according to justify. Every setter fires onChanged only on a real
 * change, so listeners can redo the layout.
 */
package rs.lib.gl.scroll.layout;

import android.util.SparseArray;

import java.util.ArrayList;

import rs.lib.display.DisplayObject;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.locale.LocaleManager;
import rs.lib.event.EventDispatcher;

public class HorizontalLayout implements LayoutAlgorithm {

    /**
     * Widths recorded per child index while useCache is on; they are used to advance past an
     * absent child at that index.
     */
    SparseArray<Float> cachedSizes;
    /**
     * Space added after each item along the row.
     */
    float startOffset;
    public boolean rightToLeft;
    private ArrayList<DisplayObject> visibleItems;
    private float crossPadding;
    private float trailingPadding;
    private float itemGap;
    private float endSpacing;
    private int crossAlignment;
    private int justify;
    private boolean filterVisible;
    private boolean useCache;
    /**
     * When non-negative and caching is off, placed items are resized to this width; it is also the
     * advance used for an absent, uncached child.
     */
    private float fixedSize;
    private float fixedCrossSize;
    private int itemLimit;
    public EventDispatcher onChanged;

    public HorizontalLayout() {
        this.cachedSizes = new SparseArray();
        this.startOffset = 0;
        this.visibleItems = new ArrayList();
        this.rightToLeft = false;
        this.crossPadding = 0;
        this.trailingPadding = 0;
        this.itemGap = 0;
        this.endSpacing = 0;
        this.crossAlignment = 1;
        this.justify = 5;
        this.filterVisible = true;
        this.useCache = false;
        this.fixedSize = -1;
        this.fixedCrossSize = -1;
        this.itemLimit = 6;
        this.onChanged = new EventDispatcher();
    }

    public void setStartOffset(float value) {
        if(this.startOffset != value) {
            this.startOffset = value;
            this.onChanged.dispatch(null);
        }

    }

    public void setCrossPadding(float value) {
        if(this.crossPadding != value) {
            this.crossPadding = value;
            this.onChanged.dispatch(null);
        }

    }

    public void setTrailingPadding(float value) {
        if(this.trailingPadding != value) {
            this.trailingPadding = value;
            this.onChanged.dispatch(null);
        }

    }

    public void setItemGap(float value) {
        if(this.itemGap != value) {
            this.itemGap = value;
            this.onChanged.dispatch(null);
        }

    }

    public void setEndSpacing(float value) {
        if(this.endSpacing != value) {
            this.endSpacing = value;
            this.onChanged.dispatch(null);
        }

    }

    /**
     * Applies one value to the gap, the end spacing and both cross paddings; each setter may
     * dispatch onChanged, so up to four events fire.
     */
    public void setPadding(float value) {
        this.setItemGap(value);
        this.setEndSpacing(value);
        this.setCrossPadding(value);
        this.setTrailingPadding(value);
    }

    public void setCrossAlignment(int value) {
        if(this.crossAlignment != value) {
            this.crossAlignment = value;
            this.onChanged.dispatch(null);
        }

    }

    public void setJustify(int value) {
        if(this.justify != value) {
            this.justify = value;
            this.onChanged.dispatch(null);
        }

    }

    @Override
    public LayoutResult layout(ArrayList<DisplayObject> childs, LayoutConstraints constraints, LayoutResult reuse) {
        boolean rtl = this.rightToLeft && LocaleManager.mirrorLayout;
        float mul = rtl?-1.0F:1.0F;
        // Without constraints the origin is 0, the maxima are unbounded, and the NaN preferred
        // sizes mean the size comes from the content.
        float x = constraints != null?constraints.x:0.0F;
        float y = constraints != null?constraints.y:0.0F;
        float min = constraints != null?constraints.minWidth:0.0F;
        float crossMin = constraints != null?constraints.minHeight:0.0F;
        float max = constraints != null?constraints.maxWidth:Float.POSITIVE_INFINITY;
        float crossMax = constraints != null?constraints.maxHeight:Float.POSITIVE_INFINITY;
        float prefWidth = constraints != null?constraints.width:Float.NaN;
        float prefHeight = constraints != null?constraints.height:Float.NaN;
        this.visibleItems.clear();
        float measuredHeight = this.filterVisible?this.fixedCrossSize:0.0F;
        // The first item starts one itemGap from x, in the row's direction.
        float pos = x + this.itemGap * mul;
        int i = 0;

        for(int length = childs.size(); i < length; ++i) {
            DisplayObject child = childs.get(i);
            float w = DisplayUtil.INSTANCE.getWidth2(child);
            if(!this.filterVisible || child != null) {
                // Positions are floored to whole pixels. When mirrored, pos is the item's right
                // edge, so its width is subtracted.
                float cx = (float)Math.floor(pos);
                if(rtl) {
                    cx -= w;
                }

                child.setX(cx);
                if(this.filterVisible) {
                    if(this.useCache) {
                        // The first time an index is seen, its width is cached and onChanged
                        // fires.
                        if(Float.isNaN(this.cachedSizes.get(i, Float.NaN).floatValue())) {
                            this.cachedSizes.put(i, Float.valueOf(w));
                            this.onChanged.dispatch(null);
                        }
                    } else if(this.fixedSize >= 0.0F) {
                        DisplayUtil.INSTANCE.setWidth2(child, this.fixedSize);
                    }
                }

                // Example: itemGap 10, startOffset 5, widths 30 and 40, x 0: the items go to 10
                // and 45, and pos ends at 90.
                pos += (this.startOffset + w) * mul;
                measuredHeight = Math.max(measuredHeight, DisplayUtil.INSTANCE.getHeight2(child));

                if(this.filterVisible) {
                    this.visibleItems.add(child);
                }
            } else if(this.useCache && !Float.isNaN(this.cachedSizes.get(i, Float.NaN).floatValue())) {
                pos += (this.cachedSizes.get(i).floatValue() + this.startOffset) * mul;
            } else {
                pos += (this.fixedSize + this.startOffset) * mul;
            }
        }

        ArrayList<DisplayObject> items = this.filterVisible?this.visibleItems:childs;
        measuredHeight = measuredHeight + this.crossPadding + this.trailingPadding;
        // A preferred height wins; otherwise the content height is clamped to [crossMin,
        // crossMax].
        float prefCrossSize = Float.isNaN(prefHeight)?Math.min(crossMax, Math.max(crossMin, measuredHeight)):prefHeight;
        i = 0;

        for(int length = items.size(); i < length; ++i) {
            DisplayObject item = items.get(i);
            // 1 and unknown values align to the top padding, 2 centers within the padded band, 3
            // aligns to the bottom, and 4 stretches the item to fill the band.
            switch(this.crossAlignment) {
            case 1:
            default:
                item.setY((float)Math.floor(y + this.crossPadding));
                break;
            case 2:
                item.setY((float)Math.floor(y + this.crossPadding + (prefCrossSize - this.crossPadding - this.trailingPadding - DisplayUtil.INSTANCE.getHeight2(item)) / 2.0F));
                break;
            case 3:
                item.setY((float)Math.floor(y + prefCrossSize - this.trailingPadding - DisplayUtil.INSTANCE.getHeight2(item)));
                break;
            case 4:
                item.setY((float)Math.floor(y + this.crossPadding));
                DisplayUtil.INSTANCE.setHeight2(item, prefCrossSize - this.crossPadding - this.trailingPadding);
            }
        }

        // Drops the trailing startOffset and adds endSpacing. In the example, 90 − (5 − 10) = 95,
        // which is 10 + 30 + 5 + 40 + 10.
        float measuredWidth = Math.abs(pos - (this.startOffset - this.endSpacing) * mul - x);
        float width = Float.isNaN(prefWidth)?Math.min(max, Math.max(min, measuredWidth)):prefWidth;
        if(measuredWidth < width) {
            float offset = 0.0F;
            // justify 7 pushes the items to the far end and 6 centers them; other values leave
            // them in place.
            if(this.justify == 7) {
                offset = width - measuredWidth;
            } else if(this.justify == 6) {
                offset = (width - measuredWidth) / 2.0F;
            }

            if(offset != 0.0F) {
                for(i = 0; i < items.size(); ++i) {
                    DisplayObject item = items.get(i);
                    item.setX((float)Math.floor(item.getX() + offset));
                }
            }
        }

        // Emptying the scratch list keeps display objects from being held between calls.
        this.visibleItems.clear();
        if(reuse == null) {
            reuse = new LayoutResult();
        }

        reuse.measuredWidth = measuredWidth;
        // Under stretch alignment the reported measured height is the chosen height.
        reuse.measuredHeight = this.crossAlignment == 4?prefCrossSize:measuredHeight;
        reuse.width = width;
        reuse.height = prefCrossSize;
        return reuse;
    }
}
