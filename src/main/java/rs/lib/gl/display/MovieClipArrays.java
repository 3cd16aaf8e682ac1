/*
 * Copies an array of animated sprites by cloning each element through DisplayUtil, keeping each
 * clone at its original index.
 */
package rs.lib.gl.display;

import rs.lib.texture.AnimatedSprite;

public class MovieClipArrays {

	public static AnimatedSprite[] cloneArray(AnimatedSprite[] arr) {
		AnimatedSprite[] arrClone = new AnimatedSprite[arr.length];
		for(int i=0; i<arr.length; i++) {
			AnimatedSprite mc = arr[i];
			AnimatedSprite mcClone = (AnimatedSprite)DisplayUtil.INSTANCE.cloneDisplayObject(mc);
			arrClone[i] = mcClone;
		}
		return arrClone;
	}
	
}
