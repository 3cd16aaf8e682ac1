/*
 * Helpers for walking, measuring, cloning and resizing display trees, used through the singleton
 * INSTANCE except for the static nest methods. Size getters and setters check the concrete type in
 * a fixed order per method, and the first matching branch wins. measureSize builds on getWidth2
 * and getHeight2 and recurses through visible children, and getPaddedBounds builds on measureSize.
 * findBitmapByPath builds on findByPath, and cloneDisplayObject recurses through containers.
 */
package rs.lib.gl.display;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import rs.lib.AppLog;
import rs.lib.DisplayConfig;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.display.Rectangle;
import rs.lib.gl.control.Control;
import rs.lib.texture.AnimatedSprite;
import rs.lib.texture.TextureSprite2;
import rs.lib.texture.text.TextField;

/**
 * Utility methods for display objects.
 */
public final class DisplayUtil {


    /**
     * The constructor is private, so outside code reaches the instance methods through this shared
     * object.
     */
    public static final DisplayUtil INSTANCE = new DisplayUtil();

    private DisplayUtil() {}

    /**
     * Finds child by path.
     * @param dob parent DisplayObject, should be DisplayObjectContainer.
     * @param pathIn path, e.g. "child1/child2/child3".
     * @return a DisplayObject at the given path relative to parent, or null if not found.
     */
    public final DisplayObject findByPath(DisplayObject dob, @NotNull String pathIn) {
        String path = pathIn;

        DisplayObject result = null;

        // A null or non-container dob yields null, which also ends the recursion when a name along
        // the path is not found.
        if(dob instanceof DisplayObjectContainer) {

            String child1 = path;
            String slice = null;

            // The path is split at the first slash only: "a/b/c" gives child1 "a" and slice "b/c",
            // and each recursive call resolves one more level.
            int i = path.indexOf("/");
            if(i != -1) {
                child1 = path.substring(0, i);
                slice = path.substring(i+1);
            }

            DisplayObject child = ((DisplayObjectContainer) dob).getChildByName(child1);
            // A missing child passed on to findByPath fails the instanceof check there, so the
            // whole lookup returns null.
            result = (slice == null) ? child : findByPath(child, slice);

        }

        return result;
    }

    /**
     * Finds a TextureSprite based on its path relative to parent.
     * @param parent the parent display object.
     * @param path the path to look for.
     * @return the bitmap found, or null if not found or its not a TextureSprite.
     */
    @Nullable
    public final TextureSprite2 findBitmapByPath(@NotNull DisplayObject parent, @NotNull String path) {

        TextureSprite2 result = null;
        DisplayObject dob = findByPath(parent, path);
        // A found object of any other type is reported as not found.
        if(dob instanceof TextureSprite2) {
            result = (TextureSprite2) dob;
        }
        return result;
    }

    /**
     * Check if the node is part of the ancestor container.
     * @param container container.
     * @param node display object.
     * @return true if the node is part of the container.
     */
    public boolean isDescendant(@NotNull DisplayObject container, DisplayObject node) {

        // Walks up the parent links starting from node itself, so isDescendant(c, c) is true, and
        // a null node gives false.
        while (node != null) {
            if(node == container) {
                return true;
            }
            node = node.parent;
        }

        return false;
    }

    /**
     * Measure display object size.
     * @param dob display object.
     * @param outPoint out point with measured width and height.
     */
    public void measureSize(@NotNull DisplayObject dob, @NotNull Point2 outPoint) {

        // Reset to zero first, because accumulateSize can only raise the values through max.
        outPoint.setX(0);
        outPoint.setY(0);
        accumulateSize(dob, outPoint);
    }

    private void accumulateSize(@NotNull DisplayObject dob, @NotNull Point2 bounds) {

        // Child positions are not added, so the result is the largest single width and the largest
        // single height, not a union of bounds. For example, children of 10x50 and 40x20 give
        // 40x50.
        bounds.setX(Math.max(bounds.getX(), getWidth2(dob)));
        bounds.setY(Math.max(bounds.getY(), getHeight2(dob)));

        if(dob instanceof DisplayObjectContainer) {
            // The root always contributes its own size, but invisible children are skipped along
            // with their whole subtrees.
            int n= ((DisplayObjectContainer)dob).getChildren().size();
            for(int i=0; i<n; i++) {
                DisplayObject o = ((DisplayObjectContainer)dob).getChildren().get(i);
                if(!o.isVisible()) {
                    continue;
                }
                accumulateSize(o, bounds);
            }
        }
    }

    /**
     * Get bounds of the display object, centered and padded to at least 30 * density in each dimension.
     * @param dob display object.
     * @return padded bounds.
     */
    @NotNull
    public Rectangle getPaddedBounds(@NotNull DisplayObject dob) {

        Point2 p = new Point2();
        INSTANCE.measureSize(dob, p);
        // Example: with density 2 and a measured 20x100, w is 60 and h is 100. The rectangle is
        // then x=10-30=-20, y=50-50=0, keeping the padded box centered on the measured area.
        float w = Math.max(p.getX(), 30 * DisplayConfig.density);
        float h = Math.max(p.getY(), 30 * DisplayConfig.density);
        return new Rectangle(p.getX()/2 - w/2, p.getY()/2 - h/2, w, h);
    }

    // add child to parent if add is true or remove child from parent if add is false.
    public static void nest(DisplayObjectContainer parent, DisplayObject child, boolean add, int index) {

        // check if nesting necessary
        if(child == null)
            return;

        if(parent == null) {
            AppLog.logSevere("UiUtil.nest(), parent instanceof null");
            return;
        }

        // This checks for any parent, not this parent. An add is skipped when the child already
        // sits in any container, and a remove is skipped when it has no parent.
        boolean nested = child.parent != null;
        if(add == nested) {
            return;
        }

        if(add) {
            // An index of -1 appends at the end; any other index goes to addChildAt.
            if(index == -1) {
                parent.addChild(child);
            } else {
                parent.addChildAt(child, index);
            }
        } else {
            parent.removeChild(child);
        }
    }

    public static final void nest(DisplayObjectContainer parent, DisplayObject child, boolean add) {

        // Passes -1, so an add always appends at the end.
        nest(parent, child, add, -1);
    }

    /**
     * Clone a displayobject. Creates a new instance of the same type of dob.
     * @param dob instance to clone.
     * @return created instance, or null if the type of dob is not supported.
     */
    @Nullable
    public final DisplayObject cloneDisplayObject(@NotNull DisplayObject dob) {

        DisplayObject result = null;

        // Only name, position and pivot are carried over, plus size for texture sprites; scale,
        // rotation, alpha and visibility are not copied.
        if(dob instanceof AnimatedSprite) {
            AnimatedSprite dobClip = new AnimatedSprite(((AnimatedSprite)dob).getTextures());
            dobClip.name = dob.name;
            dobClip.setX(dob.getX());
            dobClip.setY(dob.getY());
            dobClip.setPivotX(dob.getPivotX());
            dobClip.setPivotY(dob.getPivotY());
            result = dobClip;
        } else if(dob instanceof TextureSprite2) {
            TextureSprite2 dobBitmap = new TextureSprite2(((TextureSprite2) dob).getTexture());
            dobBitmap.name = dob.name;
            dobBitmap.setX(dob.getX());
            dobBitmap.setY(dob.getY());
            dobBitmap.setSize(((TextureSprite2)dob).getWidth(), ((TextureSprite2)dob).getHeight());
            dobBitmap.setPivotX(dob.getPivotX());
            dobBitmap.setPivotY(dob.getPivotY());
            result = dobBitmap;
        } else if(dob instanceof DisplayObjectContainer) {
            DisplayObjectContainer container = new DisplayObjectContainer();
            container.name = dob.name;
            container.setX(dob.getX());
            container.setY(dob.getY());
            container.setPivotX(dob.getPivotX());
            container.setPivotY(dob.getPivotY());
            Iterator<DisplayObject> I = ((DisplayObjectContainer)dob).getChildren().iterator();
            while (I.hasNext()) {
                DisplayObject child = I.next();
                DisplayObject childClone = cloneDisplayObject(child);
                if(childClone != null) {
                    container.addChild(childClone);
                }
            }
            result = container;
        } else  {
            AppLog.logSevere("DisplayUtil.clone() unexpected dob type");
        }

        return result;
    }

    /**
     * The integer arguments become floats; the size goes through setSize2, so unsupported types
     * keep their size but still move.
     */
    public final void setPositionAndSize(@NotNull DisplayObject dob, int x, int y, int width, int height) {

        dob.setX(x);
        dob.setY(y);
        setSize2(dob, width, height);
    }

    public final void setSize2(DisplayObject dob, float width, float height) {
        // A null dob and any unsupported type are silently ignored.
        if(dob == null) return;
        if(dob instanceof Control) {
            ((Control)dob).setSize(width, height);
        } else if(dob instanceof TextureSprite2) {
            ((TextureSprite2)dob).setSize(width, height);
        } else {
            // An object that is both a SizeableImage and a Box gets both setSize calls.
            if(dob instanceof SizeableImage) {
                ((SizeableImage)dob).setSize(width, height);
            }
            if(dob instanceof Box) {
                ((Box)dob).setSize(width, height);
            }
        }
    }

    public final void setWidth2(@NotNull DisplayObject dob, float width) {
        // Types not matched by any branch are left unchanged.
        if(dob instanceof Control) {
            ((Control)dob).setWidth(width);
        } else if(dob instanceof Box) {
            ((Box)dob).setWidth(width);
        } else if(dob instanceof TextField) {
            ((TextField)dob).setWidth(width);
        } else if(dob instanceof TextureSprite2) {
            ((TextureSprite2)dob).setWidth(width);
        } else {
            if(dob instanceof SizeableImage) {
                ((SizeableImage)dob).setWidth(width);
            }
            if(dob instanceof Box) {
                ((Box)dob).setWidth(width);
            }
        }
    }

    public final float getWidth2(@NotNull DisplayObject dob) {
        // Unsupported types report 0, which adds nothing when measureSize takes its maximum.
        float result = 0;
        if(dob instanceof Control) {
            result = ((Control)dob).getWidth();
        } else if(dob instanceof Box) {
            result = ((Box) dob).getWidth();
        } else if(dob instanceof TextField) {
            result = ((TextField)dob).getWidth();
        } else if(dob instanceof TextureSprite2) {
            result = ((TextureSprite2) dob).getWidth();
        } else if(dob instanceof SizeableImage) {
            result = ((SizeableImage)dob).getWidth();
        }
        return result;
    }

    public final void setHeight2(@NotNull DisplayObject dob, float height) {
        if(dob instanceof Control) {
            ((Control) dob).setHeight(height);
        } else if(dob instanceof Box) {
            ((Box) dob).setHeight(height);
        } else if(dob instanceof TextField) {
            ((TextField)dob).setHeight(height);
        } else if(dob instanceof TextureSprite2) {
            ((TextureSprite2) dob).setHeight(height);
        } else {
            if(dob instanceof SizeableImage) {
                ((SizeableImage) dob).setHeight(height);
            }
            if(dob instanceof Box) {
                ((Box) dob).setHeight(height);
            }
        }
    }

    public final float getHeight2(@NotNull DisplayObject dob) {
        float result = 0;
        if(dob instanceof Control) {
            result = ((Control) dob).getHeight();
        } else if(dob instanceof Box) {
            result = ((Box) dob).getHeight();
        } else if(dob instanceof TextField) {
            result = ((TextField)dob).getHeight();
        } else if(dob instanceof TextureSprite2) {
            result = ((TextureSprite2) dob).getHeight();
        } else if(dob instanceof SizeableImage) {
            result = ((SizeableImage)dob).getHeight();
        }
        return result;
    }

    /**
     * Only Controls are validated; for any other type this does nothing.
     */
    public final void validate2(@NotNull DisplayObject dob) {
        if(dob instanceof Control) {
            ((Control)dob).validate();
        }
    }
}
