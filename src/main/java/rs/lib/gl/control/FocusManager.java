/*
 * Moves keyboard focus between registered controls with the directional pad. Controls join or
 * leave the candidate list through setFocusable. handleKeyEvent turns each arrow press into
 * moveFocus, which compares global bounds to pick the nearest visible candidate in that direction
 * and calls its setFocused. setFocusedControl records the new focus, clears the old control's flag
 * and fires the start signal; fire sends the end signal, used when Left finds no candidate.
 */
package rs.lib.gl.control;

import android.view.KeyEvent;

import java.util.ArrayList;

import rs.lib.display.Point2;
import rs.lib.display.Rectangle;
import rs.lib.l.c.host.Dispatcher;
import rs.lib.l.c.host.ViewController;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.texture.KeyInput;

public class FocusManager extends Dispatcher {
    /**
     * Candidates in registration order; the first one gets focus when nothing is focused yet.
     */
    private ArrayList<Control> focusableControls = new ArrayList<Control>();

    private Control focusedControl;

    public FocusManager(ViewController context) {
        super(context);
    }


    /**
     * Clears the list and sets it to null, so setFocusable and moveFocus must not be called after
     * reset.
     */
    @Override
    public void reset() {
        focusableControls.clear();
        focusableControls = null;
    }

    public void setFocusedControl(Control control) {
        if (focusedControl == control) return;

        if (focusedControl != null) {
            // The field is cleared before the old control is told it lost focus, so a call back
            // into this manager during setFocused(false) sees no focused control.
            Control f = focusedControl;
            focusedControl = null;
            f.setFocused(false);
        }
        focusedControl = control;
        // The start signal fires on every real change, including a change to null.
        getStartSignal().dispatch(null);
    }

    public Control getFocusedControl() {
        return focusedControl;
    }

    /**
     * Only key-down or multiple events for the four arrow keys are consumed; any other key returns
     * false and leaves focus alone.
     */
    public boolean handleKeyEvent(KeyInput event) {
        int keyCode = event.getKeyEvent().getKeyCode();
        int action = event.getKeyEvent().getAction();

        boolean handled = false;
        if ((action == KeyEvent.ACTION_DOWN || action == KeyEvent.ACTION_MULTIPLE) &&
                (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                        keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
            handled = true;
            moveFocus(keyCode);
        }
        return handled;
    }


    private void moveFocus(int keyCode) {
        if (focusableControls.size() == 0)
            return;

        if (focusedControl == null) {
            focusableControls.get(0).setFocused(true);
            return;
        }

        int dX = 0;
        int dY = 0;
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            dX = -1;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            dX = 1;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            dY = -1;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            dY = 1;
        }

        // The focused control's bounds mapped to global coordinates, so they compare directly with
        // each candidate mapped the same way.
        Rectangle f_Rect = new Rectangle();
        f_Rect.setBounds(0, 0, focusedControl.getWidth(), focusedControl.getHeight());
        focusedControl.rectLocalToGlobal(f_Rect, f_Rect);
        Point2 f_globalPoint = new Point2();

        Control closest = null;
        // minDist starts at Long.MAX_VALUE as a float, the same value each dist starts at. With
        // the strict < below, a candidate that fails its direction test is never chosen.
        float minDist = Long.MAX_VALUE;
        float dist = 0f;
        Rectangle rect = new Rectangle();
        for (int i = 0, len = focusableControls.size(); i < len; i++) {
            Control control = focusableControls.get(i);
            if (!control.isVisible()) continue;
            // Candidates for which DisplayUtil.isDescendant(control, focusedControl) holds are
            // skipped.
            if (DisplayUtil.INSTANCE.isDescendant(control, focusedControl)) continue;
            rect.setBounds(0, 0, control.getWidth(), control.getHeight());
            control.rectLocalToGlobal(rect, rect);

            dist = Long.MAX_VALUE;

            // Distance is the gap between facing edges. For example, if the focused control spans
            // x 0..100 and a candidate starts at x 120, moving right gives 20. Overlapping
            // candidates give a negative gap and beat separated ones.
            if (dX == 1) { //Right
                if (rect.getX() > f_Rect.getX() && rect.getBottom() > f_Rect.getY()) {
                    dist = rect.getX() - f_Rect.getRight();
                }
            } else if (dX == -1) { //Left
                if (rect.getRight() < f_Rect.getRight()) {
                    dist = f_Rect.getX() - rect.getRight();

                }
            } else if (dY == 1) { //Bottom
                if (rect.getY() > f_Rect.getY()) {
                    dist = rect.getY() - f_Rect.getBottom();
                }
            } else if (dY == -1) { //Top
                if (rect.getBottom() < f_Rect.getBottom()) {
                    dist = f_Rect.getY() - rect.getBottom();
                }
            }

            if (dist < minDist) {
                minDist = dist;
                closest = control;

            }
        }

        // With no candidate in that direction, Left fires the end signal and the other directions
        // do nothing.
        if (closest == null) {
            if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                fire();
            }

        } else {
            closest.setFocused(true);
        }
    }

    /**
     * Adding does not check for duplicates, and removing drops only the first occurrence.
     */
    public void setFocusable(Control control, boolean focusable) {
        if (focusable) {
            focusableControls.add(control);
        } else {
            focusableControls.remove(control);
        }
    }

    @Override
    public void fire() {
        getEndSignal().dispatch(null);
    }
}
