/*
 * Builds the speech recognition intent and checks, with that same intent, whether the device can
 * handle it.
 */
package rs.lib.android.util;

import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;

/**
 * Voice input through the system speech recognizer.
 */
public final class SpeechUtils {
    private SpeechUtils() {
    }

    public static Intent createRecognizerIntent() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Only the single best match is asked for.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        return intent;
    }

    public static boolean isAvailable(Context context) {
        // Checks the very intent that callers launch, so the check and the launch agree.
        return DeviceInfo.canResolveIntent(context, createRecognizerIntent());
    }
}
