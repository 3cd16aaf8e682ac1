/*
 * Renders a display object and all its descendants as indented text for logging the scene tree,
 * one line per node plus an optional scale line. dump rejects null and starts the recursion.
 * dumpNode builds each node's line from its name or type, its position and any extra properties
 * that differ from their defaults. It then appends its children's output, each indented by two
 * more spaces.
 */
package rs.lib.gl.display;

import java.math.BigDecimal;

import rs.lib.AppLog;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.gl.actor.Actor;
import rs.lib.texture.AnimatedSprite;
import rs.lib.texture.TextureSprite2;
import rs.lib.texture.text.TextField;

public class DisplayDumper {

    public static String dump(DisplayObject dob)
    {
        // A null root gives null rather than an empty string, so callers must check before
        // printing.
        if(dob == null) return null;
        return dumpNode(dob, "", 1);
    }

    private static String dumpNode(DisplayObject dob, String indent, float z) {

        String result = "";
        result += indent;
        // Hidden nodes are only marked; they and their children are still dumped.
        if (!dob.isVisible()) result += "[INVISIBLE]";
        String name = dob.name;
        if (dob instanceof AnimatedSprite) {
            result += "[MovieClip] ";
        }
        if (dob instanceof TextField) {
            if (name == null) {
                TextField txt = (TextField)dob;
                name = "[txt] \"" + txt.getText() + "\"";
            }
        }
        // A text field without a name is labeled by its text above, and any other unnamed node
        // falls back to its fully qualified class name.
        if (name == null) name = dob.getClass().getName();
        try {
            // BigDecimal prints the exact binary value of the float, so 0.1f appears as
            // 0.100000001490116119384765625. NaN or infinite coordinates make the constructor
            // throw; the catch logs the raw values and the line is left without a position.
            result += name + ", x=" + new BigDecimal(dob.getX()).toString() + ", y=" + new BigDecimal(dob.getY()).toString();
        }catch (RuntimeException err) {
            AppLog.logSevere(err.toString() + "\n o.x=" + dob.getX() + ", o.y=" + dob.getY() + ", name=" + name);
        }

        if (dob instanceof TextureSprite2) result += ", width=" + ((TextureSprite2)dob).getWidth() + ", height=" + ((TextureSprite2)dob).getHeight();
        // Pivot, rotation, alpha and scale are printed only when they differ from their defaults,
        // which keeps most lines short.
        if (dob.getPivotX() != 0 || dob.getPivotY() != 0) result += ", pivotX=" + dob.getPivotX() + ", pivotY=" + dob.getPivotY();
        if (!Float.isNaN(dob.getRotation()) && dob.getRotation() != 0) result += ", angle=" + dob.getRotation() / Math.PI / 180;
        if (dob instanceof Actor) result += ", actor.z=" + ((Actor)dob).getWorldZ();
        if (!Float.isNaN(dob.pseudoZ))result += ", pseudoZ="+dob.pseudoZ;
        if (dob instanceof TextureSprite2) {
        }
        if (dob instanceof Box) {
            Box s = (Box)dob;
            result += ", size: " + s.getWidth() + ", " + s.getHeight();
        }
        if (dob instanceof AnimatedSprite) {
            result += ", currentFrame=" + ((AnimatedSprite)dob).getFrameIndex() + ", numFrames=" + ((AnimatedSprite)dob).getFrameCount();
        }
        if (dob.getAlpha() != 1) result += ", alpha=" + dob.getAlpha();

        float sx = dob.getScaleX();
        float sy = dob.getScaleY();
        // Non-unit scale goes on its own line under the node, with the same indent.
        if (sx != 1 || sy != 1)
        {
            result += "\n";
            result += indent;
            result += "scaleX=" + sx + ", scaleY=" + sy;
        }
        // The trailing newline lets the children's output, appended next, start on a fresh line.
        result += "\n";

        if (dob instanceof DisplayObjectContainer) {

            for (DisplayObject item : ((DisplayObjectContainer)dob).getChildren()) {
                // Each level adds two spaces, so a grandchild's line starts with four spaces after
                // the root's indent.
                result += dumpNode(item, indent + "  ", z+1);
            }

        }

        return result;
    }
}
