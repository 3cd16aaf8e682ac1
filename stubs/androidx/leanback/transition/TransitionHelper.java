// Stand-in for androidx.leanback (an AAR, not served as a jar): scenes and transitions as plain Objects, run by the framework's android.transition.
package androidx.leanback.transition;

import android.content.Context;
import android.transition.Scene;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.transition.TransitionManager;
import android.view.ViewGroup;

public final class TransitionHelper {
    private TransitionHelper() {
    }

    public static Object createScene(ViewGroup sceneRoot, Runnable enterAction) {
        Scene scene = new Scene(sceneRoot);
        scene.setEnterAction(enterAction);
        return scene;
    }

    public static void runTransition(Object scene, Object transition) {
        TransitionManager.go((Scene) scene, (Transition) transition);
    }

    public static Object loadTransition(Context context, int resId) {
        return TransitionInflater.from(context).inflateTransition(resId);
    }

    public static void addTransitionListener(Object transition, final TransitionListener listener) {
        ((Transition) transition).addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(Transition t) {
                listener.onTransitionStart(t);
            }

            @Override
            public void onTransitionEnd(Transition t) {
                listener.onTransitionEnd(t);
            }

            @Override
            public void onTransitionCancel(Transition t) {
                listener.onTransitionCancel(t);
            }

            @Override
            public void onTransitionPause(Transition t) {
                listener.onTransitionPause(t);
            }

            @Override
            public void onTransitionResume(Transition t) {
                listener.onTransitionResume(t);
            }
        });
    }
}
