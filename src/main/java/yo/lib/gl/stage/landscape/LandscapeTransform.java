/*
 * Holds a scale and a pan offset for a landscape, and can copy another transform's values while
 * keeping its own pan point.
 */
package yo.lib.gl.stage.landscape;

import rs.lib.display.Point2;

public class LandscapeTransform {
    public float scale = 1;
    public Point2 pan = new Point2(0,0);

    public LandscapeTransform(){
    }

    public LandscapeTransform(LandscapeTransform source){
        assign(source);
    }

    public void setScale(float value){
        scale = value;
    }

    public float getScale(){
        return scale;
    }

    /**
     * Copies the coordinates into this transform's existing pan point rather than taking the
     * other's Point2, so later edits to either transform stay independent.
     */
    public void assign(LandscapeTransform other){
        pan.setX(other.pan.getX());
        pan.setY(other.pan.getY());
        scale = other.scale;
    }

    @Override
    public String toString() {
        return "scale=" + scale + ", pan=" + pan.getX() + ", " + pan.getY();
    }
}
