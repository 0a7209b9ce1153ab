/*
 * Thrown when a forwarding payload is rejected or the verification key cannot be loaded.
 */
package cx.protectednet.sentryrealip.core;

public final class ForwardingException extends Exception {
    public ForwardingException(String message) {
        super(message);
    }

    public ForwardingException(String message, Throwable cause) {
        super(message, cause);
    }
}
