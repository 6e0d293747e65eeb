package us.nortera.android.sdk.exception;

/**
 * Base of the exceptions the SDK hands to its listeners.
 */
public class DieException extends Exception {

    public DieException(String message) {
        super(message);
    }
}
