package us.nortera.android.sdk.responsedata;

/**
 * One magnetometer readout; flags names the filter it came from.
 */
public class MagnetometerData {
    public long timestamp;
    public int flags;
    public int x;
    public int y;
    public int z;
}
