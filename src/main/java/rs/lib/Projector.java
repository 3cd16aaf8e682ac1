/*
 * Keeps the perspective state and turns world points into screen points and back, in one of two
 * modes: setup switches to ground mode, and setViewport to viewport mode. Every setter dispatches
 * the changed signal, so listeners re-project after each change; setEnabled dispatches only when
 * the value actually changes. scaleAt is the shared core: focalLength divided by z plus distance,
 * and infinite when that sum is zero or below. The unproject methods undo the project steps in
 * reverse order.
 */
package rs.lib;

import rs.lib.core.event.Event;
import rs.lib.core.event.Signal;

/**
 * Perspective for actors on a landscape: world x, y (height, screen units at the base distance,
 * negative is up) and z (distance from the viewer) to screen x and y, and back.
 * <p>
 * A street is set up with setup(minY, baseY, maxY, focalLength) and setHorizon(y): a ground
 * point at distance z lies at screen y = horizon + (baseY - horizon) * focalLength / z, so at
 * z = focalLength it is on baseY and drawn at scale 1. Objects in the air (balloons) use
 * setViewport(width, height, focalLength) and setDistance(d): points are scaled about the
 * viewport centre by focalLength / (z + d).
 * <p>
 * While disabled, x is not pulled towards the vanishing point (actors walk straight across);
 * depth, height and scale still follow z. getShift adds a horizontal shift, e.g. for parallax.
 */
public class Projector {
    public final Signal<Event> changed = new Signal<>();

    private boolean enabled = true;
    private boolean viewportMode;
    /**
     * The defaults are 1000 here and for baseY, so with horizon 0 an unset projector draws z =
     * 1000 at scale 1 on y = 1000.
     */
    private float focalLength = 1000;
    private float distance;
    private float horizon;
    private float baseY = 1000;
    private float minY = Float.NaN;
    private float maxY = Float.NaN;
    /**
     * Set only by setViewport. In ground mode they stay 0 unless setViewport ran earlier, and the
     * flips mirror about them.
     */
    private float centerX;
    private float centerY;
    private boolean flipX;
    private boolean flipY;

    public Projector() {
    }

    /**
     * @param minY the farthest screen y of the ground area
     * @param baseY the screen y drawn at scale 1
     * @param maxY the nearest screen y of the ground area
     * @param focalLength the distance drawn at scale 1
     */
    public void setup(float minY, float baseY, float maxY, float focalLength) {
        this.minY = minY;
        this.baseY = baseY;
        this.maxY = maxY;
        this.focalLength = focalLength;
        this.viewportMode = false;
        notifyChanged();
    }

    public void setHorizon(float y) {
        horizon = y;
        notifyChanged();
    }

    public float getHorizon() {
        return horizon;
    }

    public void setViewport(int width, int height, float focalLength) {
        this.centerX = width / 2f;
        this.centerY = height / 2f;
        this.focalLength = focalLength;
        this.viewportMode = true;
        notifyChanged();
    }

    public void setDistance(float distance) {
        this.distance = distance;
        notifyChanged();
    }

    public void setFlipX(boolean value) {
        flipX = value;
        notifyChanged();
    }

    public void setFlipY(boolean value) {
        flipY = value;
        notifyChanged();
    }

    public void setEnabled(boolean value) {
        if (enabled == value) {
            return;
        }
        enabled = value;
        notifyChanged();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public float getFocalLength() {
        return focalLength;
    }

    public float getMinY() {
        return minY;
    }

    public float getMaxY() {
        return maxY;
    }

    /**
     * The scale of a thing at distance z.
     */
    public float scaleAt(float z) {
        // Example: focalLength 1000, distance 0 and z 2000 give scale 0.5. A point at or behind
        // the viewer gives infinity rather than a negative scale or a division by zero.
        float d = z + distance;
        if (d <= 0) {
            return Float.POSITIVE_INFINITY;
        }
        return focalLength / d;
    }

    /**
     * A horizontal shift added to projected x at the given screen position; none here.
     */
    public float getShift(float x, float y) {
        return 0;
    }

    private float groundY(float z) {
        // With horizon 200, baseY 1000 and focalLength 1000, z 1000 lies on 1000 and z 2000 lies
        // on 600, halfway to the horizon.
        return horizon + (baseY - horizon) * scaleAt(z);
    }

    public float projectX(float x, float z) {
        float px = x;
        if (viewportMode) {
            px = centerX + (x - centerX) * scaleAt(z);
        }
        // The flip comes after scaling and before the shift, and mirrors about centerX.
        if (flipX) {
            px = 2 * centerX - px;
        }
        float y = viewportMode ? centerY : groundY(z);
        return px + getShift(px, y);
    }

    public float unprojectX(float screenX, float z) {
        float y = viewportMode ? centerY : groundY(z);
        // The steps run in the reverse order of projectX: shift, then flip, then scale.
        float px = screenX - getShift(screenX, y);
        if (flipX) {
            px = 2 * centerX - px;
        }
        if (viewportMode) {
            px = centerX + (px - centerX) / scaleAt(z);
        }
        return px;
    }

    public float projectY(float y, float z) {
        float py;
        if (viewportMode) {
            py = centerY + (y - centerY) * scaleAt(z);
        } else {
            // Height is scaled too: y -100 at scale 0.5 sits 50 above the ground line.
            py = groundY(z) + y * scaleAt(z);
        }
        if (flipY) {
            py = 2 * centerY - py;
        }
        return py;
    }

    public float unprojectY(float screenY, float z) {
        float py = screenY;
        if (flipY) {
            py = 2 * centerY - py;
        }
        if (viewportMode) {
            return centerY + (py - centerY) / scaleAt(z);
        }
        // The inverse of the ground case of projectY: subtracts the ground line and divides by the
        // scale.
        return (py - groundY(z)) / scaleAt(z);
    }

    /**
     * The distance of the ground point seen at the given screen y (below the horizon).
     */
    public float screenYToWorldZ(float screenY) {
        float dy = screenY - horizon;
        // No ground point is seen at or above the horizon, so the distance is infinite.
        if (dy <= 0) {
            return Float.POSITIVE_INFINITY;
        }
        // Solves groundY for z. With horizon 200, baseY 1000, focalLength 1000 and distance 0,
        // screen y 600 gives 1000 * 800 / 400 = 2000.
        return focalLength * (baseY - horizon) / dy - distance;
    }

    /**
     * Tells the actors that use this projector to place themselves again.
     */
    public void notifyChanged() {
        // Listeners receive null, not an event object.
        changed.dispatch(null);
    }

    public void dispose() {
    }
}
