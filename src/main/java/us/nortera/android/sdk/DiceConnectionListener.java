package us.nortera.android.sdk;

/**
 * Hears how connections to dice go. Register with DiceController.registerDiceConnectionListener.
 */
public interface DiceConnectionListener {

    /** The die is connected and authenticated. */
    void onConnectionEstablished(Die die);

    /** Connecting or authenticating failed, or the die was disconnected; e tells why. */
    void onConnectionFailed(Die die, Exception e);

    /** The link to a connected die was lost. */
    void onConnectionLost(Die die);
}
