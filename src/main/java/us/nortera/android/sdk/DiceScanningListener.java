package us.nortera.android.sdk;

/**
 * Hears a dice scan. Register with BluetoothManipulator.registerDiceScanningListener.
 */
public interface DiceScanningListener {

    void onScanStarted();

    void onScanFinished();

    /** A die seen for the first time in this scan. */
    void onNewDie(Die die);
}
