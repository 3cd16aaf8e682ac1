package rs.lib.gl.display;

import rs.lib.AppLog;
import rs.lib.texture.AnimatedSprite;

/**
 * Movieclip vector source.
 */
public class MovieClipVectorSource {
	
	/**
	 * Counts acquire calls minus release calls, and never goes below 0.
	 */
	private int refCount = 0;
	private AnimatedSprite[] original;

	/// <summary>
	/// Constructor.
	/// </summary>
	/// <param name="original">Original.</param>
	public MovieClipVectorSource(AnimatedSprite[] original) {
		this.original = original;
		if (this.original == null) {
			throw new RuntimeException("myOriginal is null");
		}
	}
	
	public void dispose() {
		// Disposes only the originals; clones handed out by acquire are left to their callers.
		refCount = 0;
		if(original!=null) {
			for(int i=0;i<original.length;i++) {
				AnimatedSprite mc = original[i];
				if(!mc.isDisposed())
					mc.dispose();
			}
			original = null;
		}
	}

	/// <summary>
	/// Acquires the clips. The first user gets the originals, later users get clones.
	/// </summary>
	/// <returns>The acquired clips.</returns>
	public AnimatedSprite[] acquire()
	{
		refCount++;
		if (original == null) {
			throw new RuntimeException("myOriginal is null");
		}
		
		// Only the caller that raises the count to 1 gets the original array; others get fresh
		// clones. Once every reference is released, the next acquire hands out the originals
		// again.
		if(refCount == 1) {
			return original;
		} else {
			return MovieClipArrays.cloneArray(original);
		}
	}

	/// <summary>
	/// Releases one acquired reference.
	/// </summary>
	public void release()
	{
		if (refCount == 0) {
			AppLog.logSevere("MovieClipVectorSource.release(), myCounter = 0");
		} else {
			refCount--;
		}
	}

	/**
	 * Listener for the vector source ready.
	 */
	public static interface ReadyListener {

		/// <summary>
		/// Delegate ready handler.
		/// </summary>
		/// <param name="src">Source.</param>
		void onReady(MovieClipVectorSource src);
	}
}
