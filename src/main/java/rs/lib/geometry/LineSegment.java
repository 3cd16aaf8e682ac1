/*
 * Holds a segment as two mutable endpoints and derives its deltas, length and direction from them.
 */
package rs.lib.geometry;

import rs.lib.display.Point2;

public class LineSegment
{
    public Point2 start;
    public Point2 end;

    public LineSegment(float p1x, float p1y, float p2x, float p2y)
    {
        // NaN coordinates are replaced by 0 before the endpoints are built; the setters do no such
        // check.
        p1x = Float.isNaN(p1x) ? 0.0F : p1x;
        p1y = Float.isNaN(p1y) ? 0.0F : p1y;
        p2x = Float.isNaN(p2x) ? 0.0F : p2x;
        p2y = Float.isNaN(p2y) ? 0.0F : p2y;
        this.start = new Point2(p1x, p1y);
        this.end = new Point2(p2x, p2y);
    }

    public void setStart(float x, float y)
    {
        this.start.setX(x);
        this.start.setY(y);
    }

    public void setEnd(float x, float y)
    {
        this.end.setX(x);
        this.end.setY(y);
    }

    public float getDx()
    {
        return this.end.getX() - this.start.getX();
    }

    public float getDy()
    {
        return this.end.getY() - this.start.getY();
    }

    public float getLength()
    {
        float dx = this.getDx();
        float dy = this.getDy();
        return (float)Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Returns the direction from start to end in degrees, in the range -180 to 180; for example
     * dx=0, dy=2 gives 90, and dx=-1, dy=0 gives 180.
     */
    public float getAngle()
    {
        float dx = this.getDx();
        float dy = this.getDy();
        float length = this.getLength();
        return (float)(Math.atan2(dy / length, dx / length) * 180.0D / Math.PI);
    }

    @Override
    public String toString()
    {
        return "start=" + this.start + ", end=" + this.end;
    }
}
