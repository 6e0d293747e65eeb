package us.nortera.android.sdk.protocol.basic;

/**
 * A received packet's content cannot be parsed.
 */
public class InvalidPacketException extends RuntimeException {

    public InvalidPacketException(String message) {
        super(message);
    }
}
