/*
 * Immutable description of the overlay. The shared constants cover the common steps, and the
 * shorter constructors default to no text and not cancelable.
 */
package yo.host.ui.landscape.event.model;

/**
 * The organizer's progress overlay: shown or hidden, with an optional text and whether the user
 * may cancel it.
 */
public class ProgressState {
    /**
     * NONE, FINISHED and DELETE_FINISH hold the same values, as do STARTED and DELETE_START;
     * equals is not overridden, so only a reference check (==) tells them apart.
     */
    public static final ProgressState NONE = new ProgressState(false);
    public static final ProgressState STARTED = new ProgressState(true);
    public static final ProgressState FINISHED = new ProgressState(false);
    public static final ProgressState DELETE_START = new ProgressState(true);
    public static final ProgressState DELETE_FINISH = new ProgressState(false);

    public final boolean visible;
    public final CharSequence text;
    public final boolean cancelable;

    public ProgressState(boolean visible) {
        this(visible, null, false);
    }

    public ProgressState(boolean visible, String text) {
        this(visible, text, false);
    }

    /**
     * The field is a CharSequence, but every constructor accepts only a String.
     */
    public ProgressState(boolean visible, String text, boolean cancelable) {
        this.visible = visible;
        this.text = text;
        this.cancelable = cancelable;
    }

    @Override
    public String toString() {
        return "ProgressState{visible=" + visible + ", text=" + text + ", cancelable=" + cancelable + "}";
    }
}
