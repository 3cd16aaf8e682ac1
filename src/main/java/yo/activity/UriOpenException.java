/*
 * Checked exception ActivityInput.parseIntent throws for an unreadable content Uri.
 */
package yo.activity;

public class UriOpenException extends Exception {
    public UriOpenException(String message) {
        super(message);
    }
}
