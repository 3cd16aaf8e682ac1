// Stand-in for androidx.room.util (the runtime is an AAR, not served as a jar): column look-ups on a cursor.
package androidx.room.util;

import android.database.Cursor;

public class CursorUtil {
    private CursorUtil() {
    }

    public static int getColumnIndex(Cursor c, String name) {
        // Room also searches, on older Android releases, for a column whose name ends in a dot
        // followed by the given name; this stub stops after the backquoted look-up and returns its
        // -1.
        int index = c.getColumnIndex(name);
        if (index >= 0) {
            return index;
        }
        return c.getColumnIndex("`" + name + "`");
    }

    public static int getColumnIndexOrThrow(Cursor c, String name) {
        final int index = getColumnIndex(c, name);
        if (index >= 0) {
            return index;
        }
        throw new IllegalArgumentException("column '" + name + "' does not exist");
    }
}
