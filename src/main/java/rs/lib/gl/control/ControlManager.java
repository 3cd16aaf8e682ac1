/*
 * Hosts controls on a stage and batches their validation. invalidateControl queues a control and
 * posts a deferred callback. That callback validates the whole tree of each queued control, from
 * its topmost Control ancestor down, and removes every validated control from the queue. The
 * manager also supplies a FocusManager as its dispatcher and answers style lookups from a
 * name-to-value map that applyScheme replaces.
 */
package rs.lib.gl.control;

import java.util.ArrayList;
import java.util.HashMap;

import rs.lib.AppLog;
import rs.lib.core.DisplayDensity;
import rs.lib.display.DisplayObject;
import rs.lib.display.Stage;
import rs.lib.l.c.host.Dispatcher;
import rs.lib.l.c.host.ViewController;
import rs.lib.thread.DeferredCall;

public class ControlManager extends ViewController {
    /**
     * Created by the first invalidateControl call; dispose clears it and sets it to null.
     */
    public DeferredCall validateScheduler;
    /**
     * Controls waiting for validation, with no duplicates; null when nothing has been queued since
     * the last pass.
     */
    public ArrayList<Control> pendingControls;

    private Runnable validateRunnable = new Runnable() {
        @Override
        public void run() {
            if (pendingControls == null)
                return;

            // The queue is detached before validating, so controls invalidated during this pass go
            // into a fresh list with its own posted callback.
            ArrayList<Control> pendingControls = ControlManager.this.pendingControls;
            ControlManager.this.pendingControls = null;

            if (pendingControls.size() != 0) {
                // Each pass takes the first remaining control, climbs to its root and validates
                // that tree. After 20 repeated passes (count reaches 180), every further pass logs
                // a warning. After 200 the loop stops, leaving any remaining controls unvalidated.
                int count = 200;
                boolean logged = false;
                while (true) {
                    Control control = pendingControls.get(0);
                    Control root = getRootControl(control);
                    validateControlTree(pendingControls, root);
                    if (pendingControls.size() == 0)
                        break;

                    count--;
                    if (count <= 180) {
                        logged = true;
                        AppLog.assertFailed("WARNING: UiManager.validateAllControls(), too many iterations, count=" + (200 - count));
                    }

                    if (count == 0) {
                        AppLog.assertFailed("RsControl.validateAllControls(), infinite loop, terminated");
                        break;
                    }
                }

                if (logged) {
                    AppLog.log("validateAllControls done");
                }
            }


        }
    };

    public ControlManager(Stage stage) {
        super(stage);
    }

    /**
     * Focus and arrow-key navigation for this controller are handled by a FocusManager bound to
     * it.
     */
    @Override
    protected Dispatcher createDispatcher() {
        return new FocusManager(this);
    }

    @Override
    public void dispose() {
        if (validateScheduler != null) {
            validateScheduler.clear();
            validateScheduler = null;
        }

        super.setStageHolder(null);

        if (pendingControls != null) {
            pendingControls.clear();
            pendingControls = null;
        }

        super.dispose();

    }

    /**
     * Removes control from the list, validates it, then recurses depth first into its Control
     * children, so one call drains every queued control in that tree. A disposed control is still
     * removed, but neither it nor its subtree is validated; a null control is logged and skipped.
     */
    private void validateControlTree(ArrayList<Control> children, Control control) {
        int index = children.indexOf(control);
        if (index != -1) {
            children.remove(index);
        }

        if (control == null) {
            AppLog.logSevere("RsControl.validateControlTree(), control is null");
            return;
        }

        if (control.isDisposed()) return;

        long ms = System.currentTimeMillis();
        control.validate();
        int len = control.getChildren().size();
        for (int i = 0; i < len; i++) {
            DisplayObject child = control.getChildren().get(i);
            if (child instanceof Control) {
                validateControlTree(children, (Control) child);
            }
        }
    }

    /**
     * Climbs the parent chain while each parent is a Control. For A containing B containing C,
     * passing C returns A; a control whose parent is not a Control returns itself.
     */
    private Control getRootControl(Control control) {
        Control result = control;

        DisplayObject parent = control;
        while (parent != null) {
            parent = parent.parent;
            if (!(parent instanceof Control)) {
                break;
            }
            result = (Control) parent;
        }
        return result;
    }


    /**
     * Queues the control for validation. On the next scheduled pass the whole
     * control tree containing each queued control is validated.
     */
    public void invalidateControl(Control p_Control) {
        if (validateScheduler == null) {
            validateScheduler = new DeferredCall(validateRunnable, ("RsControl.validateAllControls(), thread=" + Thread.currentThread()));
        }

        if (pendingControls == null) {
            pendingControls = new ArrayList<Control>();
        }

        // A control that is already queued is ignored, so the callback is posted only when the
        // queue grows.
        if (pendingControls.indexOf(p_Control) == -1) {
            pendingControls.add(p_Control);
            validateScheduler.postCallback();
        }
    }


    @Override
    public void setLevel(int value) {
        setDepth(value);
        setScale(DisplayDensity.instance.getScale(value));
    }

    /**
     * Style values by name; applyScheme stores the caller's map itself, not a copy.
     */
    private HashMap<String, Object> properties = new HashMap<String, Object>();

    /**
     * Returns -1 when the key is missing or its value is not an Integer.
     */
    @Override
    public int getIntValue(String name) {
        Object object = getValue(name);
        if (!(object instanceof Integer)) {
            return -1;
        }

        return ((Integer) object).intValue();
    }

    /**
     * Missing or non-Float values come back as Float.NaN, which callers test with Float.isNaN.
     */
    @Override
    public float getFloatValue(String name) {
        Object object = getValue(name);
        if (object == null) return Float.NaN;

        if (!(object instanceof Float)) {
            return Float.NaN;
        }

        return ((Float) object).floatValue();
    }


    @Override
    public Object getValue(String key) {
        return properties.get(key);
    }


    @Override
    public void applyScheme(HashMap<String, Object> value) {
        if (properties != value) {
            properties = value;
        }
    }

    /**
     * Dispatches the changed signal, on which HighlightableButton registers its redraw listener.
     */
    @Override
    public void clearChanged() {
        getChanged().dispatch(null);
    }
}
