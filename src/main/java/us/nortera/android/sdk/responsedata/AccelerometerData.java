package us.nortera.android.sdk.responsedata;

/**
 * One accelerometer readout; flags names the filter it came from.
 */
public class AccelerometerData {
    public long timestamp;
    public int flags;
    public int x;
    public int y;
    public int z;
}
