/*
 * Read-only view of a rectangle with four string fields in vtable slots 4 to 10. It is reached
 * through AtlasInfo's rect and region links and pointed at a table with attach or attachAt.
 */
package rs.lib.gl.atlas.fb;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

/**
 * FlatBuffers view of a region rectangle: x, y, width and height; absent strings read as null.
 */
public final class AtlasMeta extends Table {
    public void attach(int offset, ByteBuffer buffer) {
        __reset(offset, buffer);
    }

    public AtlasMeta attachAt(int offset, ByteBuffer buffer) {
        attach(offset, buffer);
        return this;
    }

    /**
     * Values stay as strings, so converting them to numbers is left to the caller.
     */
    public String getX() {
        int offset = __offset(4);
        return (offset != 0) ? __string(offset + bb_pos) : null;
    }

    public String getY() {
        int offset = __offset(6);
        return (offset != 0) ? __string(offset + bb_pos) : null;
    }

    public String getWidth() {
        int offset = __offset(8);
        return (offset != 0) ? __string(offset + bb_pos) : null;
    }

    public String getHeight() {
        int offset = __offset(10);
        return (offset != 0) ? __string(offset + bb_pos) : null;
    }
}
