/*
 * Unchecked exception, carrying only a message, for a duplicate recent location.
 */
package yo.lib.model.location;

public final class DuplicateRecentLocationException extends RuntimeException {
    public DuplicateRecentLocationException(String message) {
        super(message);
    }
}
