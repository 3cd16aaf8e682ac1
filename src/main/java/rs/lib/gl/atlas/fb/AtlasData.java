/*
 * Reads a FlatBuffers root table whose field slot 10 holds a vector of atlas entries. fromBuffer
 * finds the root table and attaches a view to it. getEntryCount and getEntry then walk that vector
 * inside the same buffer.
 */
package rs.lib.gl.atlas.fb;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class AtlasData extends Table {
    public static AtlasData fromBuffer(ByteBuffer buffer) {
        return fromBufferInto(buffer, new AtlasData());
    }

    public static AtlasData fromBufferInto(ByteBuffer buffer, AtlasData data) {
        // Switches the caller's buffer to little-endian, which FlatBuffers data uses. The buffer
        // keeps that order after the call.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // The root offset is an int stored at the current position and counted from that position.
        // For example, position 0 holding 12 puts the table at byte 12.
        int offset = buffer.getInt(buffer.position()) + buffer.position();
        return data.attachAt(offset, buffer);
    }

    public void attach(int offset, ByteBuffer buffer) {
        __reset(offset, buffer);
    }

    public AtlasData attachAt(int offset, ByteBuffer buffer) {
        attach(offset, buffer);
        return this;
    }

    public AtlasEntry getEntry(int index) {
        return readEntry(new AtlasEntry(), index);
    }

    public AtlasEntry readEntry(AtlasEntry entry, int index) {
        int offset = __offset(10);
        // Each vector element is a 4-byte relative offset, which __indirect turns into an absolute
        // table position. Callers keep the index below getEntryCount().
        return (offset != 0) ? entry.attachAt(__indirect(__vector(offset) + index * 4), bb) : null;
    }

    public int getEntryCount() {
        int offset = __offset(10);
        return (offset != 0) ? __vector_len(offset) : 0;
    }
}
