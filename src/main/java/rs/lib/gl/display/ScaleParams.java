/*
 * Holds a kind code, a ratio, and x/y scale factors that start at 1.
 */
package rs.lib.gl.display;

public class ScaleParams {
	public float scaleX = 1.0f;
	public float scaleY = 1.0f;
	
	public int kind = 0;
	
	public float ratio = 1.0f;

	public ScaleParams(int kind, float ratio) {
		this.kind = kind;
		this.ratio = ratio;
	}
	
}
