/*
 * Read-only FlatBuffers view of one atlas entry whose seven fields are all strings: position, key,
 * size and pivot. attach or attachAt points the view at a table, and attachAt returns the view for
 * chaining. Each getter then looks up its vtable slot and returns null when the writer left that
 * field out.
 */
package rs.lib.gl.atlas.fb;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

public final class AtlasEntry extends Table {
    public void attach(int offset, ByteBuffer buffer) {
        __reset(offset, buffer);
    }

    public AtlasEntry attachAt(int offset, ByteBuffer buffer) {
        attach(offset, buffer);
        return this;
    }


    public String getX() {
        // Slots step by 2 from 4 because each vtable entry is a 16-bit offset, and __offset gives
        // 0 for a field that was not written.
        int offset = __offset(4);
        return (offset != 0) ? __string(offset + bb_pos) : null;
    }

    public String getY() {
        int offset = __offset(6);
        return (offset != 0) ? __string(offset + bb_pos) : null;
    }

    public String getKey() {
        int offset = __offset(8);
        return (offset != 0) ? __string(offset + bb_pos) : null;
    }

    public String getWidth() {
        int offset = __offset(10);
        return (offset != 0) ? __string(offset + bb_pos) : null;
    }

    public String getHeight() {
        int offset = __offset(12);
        return (offset != 0) ? __string(offset + bb_pos) : null;
    }

    public String getPivotX() {
        int offset = __offset(14);
        return (offset != 0) ? __string(offset + bb_pos) : null;
    }

    public String getPivotY() {
        int offset = __offset(16);
        return (offset != 0) ? __string(offset + bb_pos) : null;
    }
}
