/*
 * Wraps a flat x,y coordinate array as a polygon, answering point containment through the
 * ray-casting test in GeometryUtils and computing an axis-aligned bounding rectangle on demand.
 */
package rs.lib.geometry;

import rs.lib.display.Rectangle;

public class Polygon
{
    public double[] points;
    /**
     * Filled on the first getBounds call and reused afterwards, so it reflects points as they were
     * at that call.
     */
    private Rectangle bounds = null;

    public Polygon(double[] points)
    {
        this.points = points;
    }

    public Rectangle getBounds()
    {
        // With no points the loop never runs and null is returned.
        if(this.bounds == null)
        {
            int numPoints = (int)(this.points.length / 2.0F);

            for(int i = 0; i < numPoints; ++i)
            {
                double x = this.points[i * 2];
                double y = this.points[i * 2 + 1];

                if(this.bounds == null)
                {
                    this.bounds = new Rectangle((float)x, (float)y, 0.0F, 0.0F);
                }
                else
                {
                    // Growing left keeps the right edge fixed: for points (2,3) then (0,5), x goes
                    // from 2 to 0 and width from 0 to 2, and y=5 then sets height 2.
                    if(x < this.bounds.getX())
                    {
                        this.bounds.setWidth((float)(this.bounds.getWidth() + this.bounds.getX() - x));
                        this.bounds.setX((float)x);
                    }

                    if(y < this.bounds.getY())
                    {
                        this.bounds.setHeight((float)(this.bounds.getHeight() + this.bounds.getY() - y));
                        this.bounds.setY((float)y);
                    }

                    if(x > this.bounds.getX() + this.bounds.getWidth())
                    {
                        this.bounds.setWidth((float)(x - this.bounds.getX()));
                    }

                    if(y > this.bounds.getY() + this.bounds.getHeight())
                    {
                        this.bounds.setHeight((float)(y - this.bounds.getY()));
                    }
                }
            }
        }

        return this.bounds;
    }

    public boolean contains(double x, double y)
    {
        return GeometryUtils.isPointInPolygon(x, y, this.points);
    }
}
