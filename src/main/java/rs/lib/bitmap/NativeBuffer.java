/*
 * Base for pixel buffers that carry a width, a height and an owned flag, plus a static registry
 * that counts live allocations and keeps their trace strings. trackAlloc and untrackAlloc pass
 * each change to mainThreadController.callSoon instead of applying it at once. So getAllocCount
 * and getAllocTraces show only the updates whose callbacks have already run.
 */
package rs.lib.bitmap;

import android.content.res.AssetManager;

import java.nio.Buffer;
import java.util.ArrayList;

import rs.lib.Engine;

public abstract class NativeBuffer {

	protected int width;
	protected int height;
	protected boolean owned;

	private static long allocCount = 0;
	private static ArrayList<String> allocTraces = new ArrayList<String>();

	public abstract void release(String allocTrace);
	/** Checks if buffer is released */
	abstract boolean isReleased();
	public abstract Buffer getBuffer();
	public abstract void loadFromAsset(AssetManager am, String assetPath);
	public abstract void loadFromPath(String platformPath);

	public int getWidth() { return width; }
	public int getHeight() { return height; }

	public static void trackAlloc(final String allocTrace) {
		Engine.getInstance().mainThreadController.callSoon(() -> {
			allocCount++;
			allocTraces.add(allocTrace);
			return null;
		});
	}

	public static void untrackAlloc(final String allocTrace) {
		Engine.getInstance().mainThreadController.callSoon(() -> {
			allocCount--;
			// remove(Object) drops only the first equal string, so each track needs its own
			// matching untrack.
			allocTraces.remove(allocTrace);
			return null;
		});
	}

	public static String getAllocTraces() {
		StringBuffer s = new StringBuffer();
		for(String t: allocTraces) s.append(t).append("\n");
		return  s.toString();
	}

	public static long getAllocCount() { return allocCount; }

}
