/*
 * Immutable pair of text and duration; both are fixed at construction and stored as given.
 */
package yo.host.ui.landscape.event.model;

/**
 * A short message (toast) with its duration: 0 short, 1 long.
 */
public class MessageState {
    public final String text;
    public final int duration;

    public MessageState(String text, int duration) {
        this.text = text;
        this.duration = duration;
    }
}
