/*
 * Checked exception carrying a message and the underlying cause of a failure.
 */
package unnamed;

public class RenderException extends Exception {
    public RenderException(String message, Throwable cause) {
        super(message, cause);
    }
}
