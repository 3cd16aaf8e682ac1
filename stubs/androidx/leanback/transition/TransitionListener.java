// Stand-in for androidx.leanback (an AAR, not served as a jar): hears the start and end of a framework transition.
package androidx.leanback.transition;

public class TransitionListener {
    public void onTransitionStart(Object transition) {
    }

    public void onTransitionEnd(Object transition) {
    }

    public void onTransitionCancel(Object transition) {
    }

    public void onTransitionPause(Object transition) {
    }

    public void onTransitionResume(Object transition) {
    }
}
