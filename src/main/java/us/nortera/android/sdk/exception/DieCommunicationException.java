package us.nortera.android.sdk.exception;

/**
 * The die answered an operation with a failure status.
 */
public class DieCommunicationException extends DieException {

    private final int status;

    public DieCommunicationException(String message, int status) {
        super(message + ", status: " + status);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
