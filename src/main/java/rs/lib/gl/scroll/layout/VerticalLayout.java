/*
 * Stacks display objects top to bottom and reports the measured and chosen size in a LayoutResult.
 * Children are placed first at a running y that starts leadingOffset below the origin. Each item's
 * x is then set by align, and if the column is shorter than the chosen height the items are moved
 * down according to justify. There is no mirroring here. Each setter fires onChanged only when its
 * value changes.
 */
package rs.lib.gl.scroll.layout;

import android.util.SparseArray;

import java.util.ArrayList;

import rs.lib.display.DisplayObject;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.event.EventDispatcher;

public class VerticalLayout implements LayoutAlgorithm {

    /**
     * Heights recorded per child index while useCache is on; they are used to advance past an
     * absent child at that index.
     */
    SparseArray<Float> cachedSizes;
    float startOffset;
    /**
     * Distance from y to the first item.
     */
    float leadingOffset;
    float trailingOffset;
    float endSpacing;
    /**
     * Left padding on the cross axis; trailingOffset is the matching right padding.
     */
    float leadingPadding;
    int justify;
    int align;
    boolean filterVisible;
    boolean useCache;
    /**
     * Starting value for the measured width when filterVisible is on.
     */
    float fixedSize;
    /**
     * When non-negative and caching is off, placed items get this height; it is also the advance
     * used for an absent, uncached child.
     */
    float fixedCrossSize;
    int itemLimit;
    private ArrayList<DisplayObject> visibleItems;
    public EventDispatcher onChanged;

    public VerticalLayout() {
        this.cachedSizes = new SparseArray();
        this.startOffset = 0;
        this.leadingOffset = 0;
        this.trailingOffset = 0;
        this.endSpacing = 0;
        this.leadingPadding = 0;
        this.justify = 1;
        this.align = 4;
        this.filterVisible = true;
        this.useCache = false;
        this.fixedSize = -1.0F;
        this.fixedCrossSize = -1.0F;
        this.itemLimit = 2;
        this.visibleItems = new ArrayList();
        this.onChanged = new EventDispatcher();
    }

    public void setStartOffset(float value) {
        if(this.startOffset != value) {
            this.startOffset = value;
            this.onChanged.dispatch(null);
        }

    }

    public void setLeadingOffset(float value) {
        if(this.leadingOffset != value) {
            this.leadingOffset = value;
            this.onChanged.dispatch(null);
        }

    }

    public void setEndSpacing(float value) {
        if(this.endSpacing != value) {
            this.endSpacing = value;
            this.onChanged.dispatch(null);
        }

    }

    public void setLeadingPadding(float value) {
        if(this.leadingPadding != value) {
            this.leadingPadding = value;
            this.onChanged.dispatch(null);
        }

    }

    public void setJustify(int value) {
        if(this.justify != value) {
            this.justify = value;
            this.onChanged.dispatch(null);
        }

    }

    public void setAlign(int value) {
        if(this.align != value) {
            this.align = value;
            this.onChanged.dispatch(null);
        }

    }

    @Override
    public LayoutResult layout(ArrayList<DisplayObject> childs, LayoutConstraints constraints, LayoutResult reuse) {
        float x = constraints != null?constraints.x:0.0F;
        float y = constraints != null?constraints.y:0.0F;
        float min = constraints != null?constraints.minWidth:0.0F;
        float crossMin = constraints != null?constraints.minHeight:0.0F;
        float max = constraints != null?constraints.maxWidth:Float.POSITIVE_INFINITY;
        float crossMax = constraints != null?constraints.maxHeight:Float.POSITIVE_INFINITY;
        float prefWidth = constraints != null?constraints.width:Float.NaN;
        float prefHeight = constraints != null?constraints.height:Float.NaN;
        this.visibleItems.clear();
        float measuredWidth = this.filterVisible?this.fixedSize:0.0F;
        float pos = y + this.leadingOffset;
        int i = 0;

        for(int length = childs.size(); i < length; ++i) {
            DisplayObject child = childs.get(i);
            if(!this.filterVisible || child != null) {
                // Positions are floored to whole pixels.
                child.setY((float)Math.floor(pos));
                if(this.filterVisible) {
                    if(this.useCache) {
                        // The first time an index is seen, its height is cached and onChanged
                        // fires.
                        if(Float.isNaN(this.cachedSizes.get(i, Float.NaN).floatValue())) {
                            this.cachedSizes.put(i, Float.valueOf(DisplayUtil.INSTANCE.getHeight2(child)));
                            this.onChanged.dispatch(null);
                        }
                    } else if(this.fixedCrossSize >= 0.0F) {
                        DisplayUtil.INSTANCE.setHeight2(child, this.fixedCrossSize);
                    }
                }

                // Example: leadingOffset 8, startOffset 4, heights 20 and 30, y 0: the items go to
                // 8 and 32, and pos ends at 66.
                pos += DisplayUtil.INSTANCE.getHeight2(child) + this.startOffset;
                measuredWidth = Math.max(measuredWidth, DisplayUtil.INSTANCE.getWidth2(child));

                if(this.filterVisible) {
                    this.visibleItems.add(child);
                }
            } else if(this.useCache && !Float.isNaN(this.cachedSizes.get(i, Float.NaN).floatValue())) {
                pos += this.cachedSizes.get(i).floatValue() + this.startOffset;
            } else {
                pos += this.fixedCrossSize + this.startOffset;
            }
        }

        ArrayList<DisplayObject> items = this.filterVisible?this.visibleItems:childs;
        measuredWidth = measuredWidth + this.leadingPadding + this.trailingOffset;
        // A preferred width wins; otherwise the content width is clamped to [min, max].
        float prefCrossSize = Float.isNaN(prefWidth)?Math.min(max, Math.max(min, measuredWidth)):prefWidth;
        i = 0;

        for(int length = items.size(); i < length; ++i) {
            DisplayObject item = items.get(i);
            // 4 and unknown values align left after the padding, 5 centers within the padded band,
            // 6 aligns right, and 7 stretches the item's width to fill the band.
            switch(this.align) {
            case 4:
            default:
                item.setX((float)Math.floor(x + this.leadingPadding));
                break;
            case 5:
                item.setX((float)Math.floor(x + this.leadingPadding + (prefCrossSize - this.leadingPadding - this.trailingOffset - DisplayUtil.INSTANCE.getWidth2(item)) / 2.0F));
                break;
            case 6:
                item.setX((float)Math.floor(x + prefCrossSize - this.trailingOffset - DisplayUtil.INSTANCE.getWidth2(item)));
                break;
            case 7:
                item.setX((float)Math.floor(x + this.leadingPadding));
                DisplayUtil.INSTANCE.setWidth2(item, prefCrossSize - this.leadingPadding - this.trailingOffset);
            }
        }

        // Drops the trailing startOffset and adds endSpacing. In the example, 66 − 4 + 0 = 62,
        // which is 8 + 20 + 4 + 30.
        float measuredHeight = pos - this.startOffset + this.endSpacing - y;
        float height = Float.isNaN(prefHeight)?Math.min(crossMax, Math.max(crossMin, measuredHeight)):prefHeight;
        if(measuredHeight < height) {
            float offset = 0.0F;
            // justify 3 moves the items to the bottom and 2 centers them; other values leave them
            // at the top.
            if(this.justify == 3) {
                offset = height - measuredHeight;
            } else if(this.justify == 2) {
                offset = (height - measuredHeight) / 2.0F;
            }

            if(offset != 0.0F) {
                for(i = 0; i < items.size(); ++i) {
                    DisplayObject item = items.get(i);
                    item.setY((float)Math.floor(item.getY() + offset));
                }
            }
        }

        // Emptying the scratch list keeps display objects from being held between calls.
        this.visibleItems.clear();
        if(reuse == null) {
            reuse = new LayoutResult();
        }

        // Under stretch alignment the reported measured width is the chosen width.
        reuse.measuredWidth = this.align == 7?prefCrossSize:measuredWidth;
        reuse.measuredHeight = measuredHeight;
        reuse.width = prefCrossSize;
        reuse.height = height;
        return reuse;
    }
}
