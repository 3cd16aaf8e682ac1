// Stand-in for androidx.leanback (an AAR, not served as a jar): asked to start speech
// recognition in place of the search fragment's own recognizer.
package androidx.leanback.widget;

public interface SpeechRecognitionCallback {
    void recognizeSpeech();
}
