/*
 * Sends text to the Android log under one shared tag; error adds a severity prefix, and null text
 * throws.
 */
package rs.lib.core;

import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

public final class Logger {
    public static final void debug(String text) {
        Intrinsics.checkParameterIsNotNull(text, "text");
        Log.d("YoPrint", text);
    }

    public static final void error(String text) {
        Intrinsics.checkParameterIsNotNull(text, "text");
        Log.e("YoPrint", " [SEVERE] " + text);
    }
}
