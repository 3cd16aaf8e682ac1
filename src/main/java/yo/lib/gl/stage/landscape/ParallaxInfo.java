/*
 * Parses a landscape view's parallax settings from JSON (quality, focus, a per-axis radius factor
 * and a speed), and uses the class defaults for absent keys.
 */
package yo.lib.gl.stage.landscape;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.display.Point2;
import rs.lib.json.JsonUtil;

public class ParallaxInfo {
    private static int QUALITY = 1;
    private static float FOCUS = 0;
    public static float SPEED_RPS = 0.25f;

    private int myQuality = QUALITY;

    private float myFocus = FOCUS;

    /**
     * Null until readJson finds a radius factor, and reset to null at the start of each read.
     */
    private Point2 myRadiusFactor = null;

    /**
     * Zero until readJson runs; a read without "speedRps" sets SPEED_RPS instead.
     */
    private float mySpeedRps = 0;


    public void readJson(JSONObject json) {
        myQuality = JsonUtil.getInt(json, "quality", QUALITY);
        myFocus = JsonUtil.getFloat(json, "focus", FOCUS);
        myRadiusFactor = null;

        // "radiusFactor" is either an {x, y} object or a single number
        JSONObject radiusFactorJson = null;
        try {
            // Reads the raw value so that the object form can be told apart from a plain number.
            Object radiusFactor = json.has("radiusFactor") ? json.get("radiusFactor") : null;
            if (radiusFactor instanceof JSONObject) {
                radiusFactorJson = (JSONObject)radiusFactor;
            }
        }
        catch (JSONException e) {
            // A JSON error while reading the value is rethrown unchecked.
            throw new RuntimeException(e);
        }

        // The object form must carry both a numeric x and a numeric y; a missing one throws
        // NumberFormatException with the whole JSON in the message.
        if (radiusFactorJson != null) {
            float x = JsonUtil.getFloatOrNaN(radiusFactorJson, "x");
            if (Float.isNaN(x)) throw new NumberFormatException("x is unexpected, json..." + JsonUtil.toPrettyText(json));
            float y = JsonUtil.getFloatOrNaN(radiusFactorJson, "y");
            if (Float.isNaN(y)) throw new NumberFormatException("y is unexpected, json..." + JsonUtil.toPrettyText(json));
            myRadiusFactor = new Point2(x, y);
        }
        else {
            // A plain number applies to both axes, so 0.5 becomes (0.5, 0.5); without the key the
            // factor stays null.
            float radiusFactor = JsonUtil.getFloat(json, "radiusFactor", Float.NaN);
            if (!Float.isNaN(radiusFactor)) {
                myRadiusFactor = new Point2(radiusFactor, radiusFactor);
            }
        }

        mySpeedRps = JsonUtil.getFloat(json, "speedRps", SPEED_RPS);
    }

    public int getQuality() {
        return myQuality;
    }

    public float getFocus() {
        return myFocus;
    }

    public Point2 getRadiusFactor(){
        return myRadiusFactor;
    }

    public float getSpeedRps() {
        return mySpeedRps;
    }
}
