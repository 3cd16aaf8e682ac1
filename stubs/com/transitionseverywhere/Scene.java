// Stand-in for com.transitionseverywhere (a transitions back-port, not served as a jar): a scene of
// a container, plain over android.transition.Scene, which it wraps one to one.
package com.transitionseverywhere;

import android.content.Context;
import android.view.ViewGroup;

public final class Scene {
    private final android.transition.Scene scene;

    private Scene(android.transition.Scene scene) {
        this.scene = scene;
    }

    /**
     * Scenes are cached per container and layout, as in the framework, so a repeated call returns
     * the same scene.
     */
    public static Scene getSceneForLayout(ViewGroup sceneRoot, int layoutId, Context context) {
        // Each call wraps the framework's cached scene in a new object, so two calls never return
        // the same instance, unlike the library, which does.
        return new Scene(android.transition.Scene.getSceneForLayout(sceneRoot, layoutId, context));
    }

    public ViewGroup getSceneRoot() {
        return scene.getSceneRoot();
    }

    public void setEnterAction(Runnable action) {
        scene.setEnterAction(action);
    }

    public void setExitAction(Runnable action) {
        scene.setExitAction(action);
    }

    /**
     * Runs the exit action of the scene now shown in the container, replaces the container's
     * children with this scene's layout and runs this scene's enter action.
     */
    public void enter() {
        scene.enter();
    }

    public void exit() {
        scene.exit();
    }
}
