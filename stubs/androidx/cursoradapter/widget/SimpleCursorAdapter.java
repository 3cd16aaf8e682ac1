// Stand-in for androidx.cursoradapter (an AAR, not served as a jar): SimpleCursorAdapter, the framework
// SimpleCursorAdapter under the name the code uses.
package androidx.cursoradapter.widget;

import android.content.Context;
import android.database.Cursor;

public class SimpleCursorAdapter extends android.widget.SimpleCursorAdapter {
    public SimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }
}
