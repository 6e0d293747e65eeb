package us.nortera.android.sdk.exception;

/**
 * A die refused, failed or timed out the authentication handshake.
 */
public class AuthenticationException extends DieException {

    public AuthenticationException(String message) {
        super(message);
    }
}
