package us.nortera.android.sdk.responsedata;

/**
 * Battery state readout.
 */
public class BatteryStateData {
    public long timestamp;
    public int state;
}
