/*
 * Holds a grid of 32-bit pixels in an IntBuffer. The buffer is either freshly allocated through
 * ByteBufferUtil and owned, or it wraps a caller's int array and is not owned. Both factories
 * record allocTrace with NativeBuffer's tracker. The load methods fill the current buffer, so they
 * must run before release.
 */
package rs.lib.bitmap;

import android.content.res.AssetManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import rs.lib.util.ByteBufferUtil;

public class IntPixelBuffer extends NativeBuffer  {

	private IntBuffer buffer;

	/**
	 * Creates pixel buffer backed by a direct byte buffer
	 * @return new pixel buffer
	 */
	public static NativeBuffer create(int width, int height, String allocTrace) {
		trackAlloc(allocTrace);
		// Four bytes per pixel, so a 2x3 buffer is 24 bytes viewed as 6 ints. rewind sets the
		// position to 0 first, because asIntBuffer views from the current position.
		IntBuffer buffer = ((ByteBuffer) ((Buffer) ByteBufferUtil.createBuffer(width * 4 * height)).rewind()).asIntBuffer();
		return new IntPixelBuffer(buffer, width, height, true);
	}

	private IntPixelBuffer(IntBuffer buffer, int width, int height, boolean owned) {
		this.buffer = buffer;
		this.width = width;
		this.height = height;
		this.owned = owned;
	}

	public static IntPixelBuffer wrap(int[] pixels, int width, int height, String allocTrace) {
		trackAlloc(allocTrace);
		return new IntPixelBuffer(IntBuffer.wrap(pixels), width, height, false);
	}


	@Override
	public void release(String allocTrace) {
		untrackAlloc(allocTrace);
		// Wrapped arrays belong to the caller and are not handed to releaseBuffer. Nulling the
		// field is what makes isReleased return true.
		if(owned && buffer != null) ByteBufferUtil.releaseBuffer(buffer);
		buffer = null;
	}

	@Override
	public boolean isReleased() {
		return buffer == null;
	}

	@Override
	public Buffer getBuffer() {
		return buffer;
	}


	@Override
	public void loadFromAsset(AssetManager am, String assetPath) {
		ByteBufferUtil.loadFromAsset(am, buffer, assetPath);
	}

	@Override
	public void loadFromPath(String platformPath) {
		ByteBufferUtil.loadFromPath(buffer, platformPath);
	}

}
