/*
 * Tests whether a point lies inside a polygon given as a flat array of alternating x and y values;
 * an odd trailing value is ignored.
 */
package rs.lib.geometry;

public class GeometryUtils
{
    public static boolean isPointInPolygon(double x, double y, double[] points)
    {
        int numPoints = (int)(points.length / 2.0F);
        int i = numPoints - 1;
        int j = numPoints - 1;
        boolean c = false;

        // Ray casting: every edge crossed to the left of the point flips the result
        for(i = 0; i < numPoints; j = i++)
        {
            if((points[i * 2 + 1] < y && points[j * 2 + 1] >= y || points[j * 2 + 1] < y && points[i * 2 + 1] >= y) && (points[i * 2] <= x || points[j * 2] <= x))
            {
                // Counts the crossing only when the edge meets the horizontal line through y
                // strictly left of x.
                if(points[i * 2] + (y - points[i * 2 + 1]) / (points[j * 2 + 1] - points[i * 2 + 1]) * (points[j * 2] - points[i * 2]) < x)
                {
                    c = !c;
                }
            }
        }

        return c;
    }
}
