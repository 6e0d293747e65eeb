package us.nortera.android.sdk.exception;

/**
 * An argument of a public call is out of its range; nothing was sent to the die.
 */
public class InvalidArgumentException extends DieException {

    public InvalidArgumentException(String message) {
        super(message);
    }
}
