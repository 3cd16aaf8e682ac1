/*
 * Read-only FlatBuffers view of a tree node with string fields plus three links. The links are a
 * vector of children of the same type, one rect table, and a vector of region tables; the rect and
 * regions are read as AtlasMeta. fromBuffer attaches to the root node, and every child, rect or
 * region view is reached through offsets into the same buffer. Y sits in slot 4 and X in slot 6,
 * which is the reverse of AtlasEntry.
 */
package rs.lib.gl.atlas.fb;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class AtlasInfo extends Table {
    public static AtlasInfo fromBuffer(ByteBuffer buffer) {
        return fromBufferInto(buffer, new AtlasInfo());
    }

    public static AtlasInfo fromBufferInto(ByteBuffer buffer, AtlasInfo info) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        int offset = buffer.getInt(buffer.position()) + buffer.position();
        return info.attachAt(offset, buffer);
    }


    public AtlasInfo attachAt(int offset, ByteBuffer buffer) {
        attach(offset, buffer);
        return this;
    }

    public void attach(int offset, ByteBuffer buffer) {
        __reset(offset, buffer);
    }

    public String getY() {
        int offset = __offset(4);
        return (offset != 0) ? __string(offset + bb_pos) : null;
    }

    public String getX() {
        int offset = __offset(6);
        return (offset != 0) ? __string(offset + bb_pos) : null;
    }

    public String getName() {
        int offset = __offset(8);
        return (offset != 0) ? __string(offset + bb_pos) : null;
    }

    public String getTag() {
        int offset = __offset(10);
        return (offset != 0) ? __string(offset + bb_pos) : null;
    }

    public String getPivotX() {
        int offset = __offset(12);
        return (offset != 0) ? __string(offset + bb_pos) : null;
    }

    public String getPivotY() {
        int offset = __offset(14);
        return (offset != 0) ? __string(offset + bb_pos) : null;
    }

    public String getSymbol() {
        int offset = __offset(16);
        return (offset != 0) ? __string(offset + bb_pos) : null;
    }

    public String getRotation() {
        int offset = __offset(18);
        return (offset != 0) ? __string(offset + bb_pos) : null;
    }

    /**
     * Allocates a new view on each call. readChild lets a caller reuse one view while walking many
     * children.
     */
    public AtlasInfo getChild(int index) {
        return readChild(new AtlasInfo(), index);
    }

    public AtlasInfo readChild(AtlasInfo input, int index) {
        int offset = __offset(20);
        // Children are stored as 4-byte relative offsets. The index must stay below
        // getChildCount().
        return (offset != 0) ? input.attachAt(__indirect(__vector(offset) + index * 4), bb) : null;
    }

    public int getChildCount() {
        int offset = __offset(20);
        return (offset != 0) ? __vector_len(offset) : 0;
    }

    public AtlasMeta getRect() {
        return readRect(new AtlasMeta());
    }

    public AtlasMeta readRect(AtlasMeta rect) {
        int offset = __offset(22);
        // The rect is a single table reference, so the field position plus bb_pos is followed
        // once, with no vector step.
        return (offset != 0) ? rect.attachAt(__indirect(offset + bb_pos), bb) : null;
    }

    public AtlasMeta getRegion(int index) {
        return readRegion(new AtlasMeta(), index);
    }

    /**
     * Works like readChild, but over the region vector in slot 24; the index stays below
     * getRegionCount().
     */
    public AtlasMeta readRegion(AtlasMeta input, int index) {
        int offset = __offset(24);
        return (offset != 0) ? input.attachAt(__indirect(__vector(offset) + index * 4), bb) : null;
    }

    public int getRegionCount() {
        int offset = __offset(24);
        return (offset != 0) ? __vector_len(offset) : 0;
    }
}
