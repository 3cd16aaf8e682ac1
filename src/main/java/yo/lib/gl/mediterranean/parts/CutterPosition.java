/*
 * Holds four fixed bounds for one sailing side. SeaPart.cutterPositions keeps one of these per
 * side, in the same order as its three side containers.
 */
package yo.lib.gl.mediterranean.parts;

/**
 * Where cutters sail on one side of the sea: the x range they cross (vector units) and the depth
 * range (world z) they keep to.
 */
public class CutterPosition {
	public final float minX;
	public final float maxX;
	public final float zMin;
	public final float zMax;

	public CutterPosition(float minX, float maxX, float zMin, float zMax) {
		this.minX = minX;
		this.maxX = maxX;
		this.zMin = zMin;
		this.zMax = zMax;
	}
}
