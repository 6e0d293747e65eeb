package us.nortera.android.sdk;

/**
 * For internal usage only: hears the transport's connection events.
 */
interface InternalDieConnectionListener {

    void onDieConnected(Die die);

    void onDieConnectionLost(Die die);
}
