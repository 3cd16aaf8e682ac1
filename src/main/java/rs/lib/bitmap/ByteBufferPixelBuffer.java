/*
 * NativeBuffer backed by a ByteBuffer that wraps a caller's byte array. Allocation tracking is
 * paired by name through trackAlloc and untrackAlloc, and a null buffer field marks the buffer as
 * released.
 */
package rs.lib.bitmap;

import android.content.res.AssetManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import rs.lib.util.ByteBufferUtil;

public class ByteBufferPixelBuffer extends NativeBuffer {
    private ByteBuffer buffer;

    private ByteBufferPixelBuffer(ByteBuffer bb, int width, int height, boolean owned) {
        this.buffer = bb;
        this.width = width;
        this.height = height;
        this.owned = owned;
    }

    /**
     * Marked not owned, so release never passes this heap array to ByteBufferUtil.releaseBuffer.
     * The array is shared with the caller, so writes on either side show on the other.
     */
    public static ByteBufferPixelBuffer create(byte[] byteArray, int width, int height, String name) {
        trackAlloc(name);
        ByteBuffer bb = ByteBuffer.wrap(byteArray);
        return new ByteBufferPixelBuffer(bb, width, height, false);
    }

    @Override
    public void release(String name) {
        // Only owned buffers go to releaseBuffer; tracking is removed and the reference dropped in
        // every case.
        if (this.owned && this.buffer != null) {
            ByteBufferUtil.releaseBuffer(this.buffer);
        }

        untrackAlloc(name);
        this.buffer = null;
    }

    @Override
    public boolean isReleased() {
        // After release, getBuffer returns null as well.
        return this.buffer == null;
    }

    @Override
    public Buffer getBuffer() {
        return this.buffer;
    }

    @Override
    public void loadFromAsset(AssetManager a, String myPath) {
        ByteBufferUtil.loadFromAsset(a, this.buffer, myPath);
    }

    @Override
    public void loadFromPath(String myPath) {
        ByteBufferUtil.loadFromPath(this.buffer, myPath);
    }

}
