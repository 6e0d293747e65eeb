/*
 * Mutable holder for a readout time and the roll, pitch and yaw values.
 */
package us.nortera.android.sdk.responsedata;

/**
 * Orientation readout.
 */
public class OrientationData {
    public long timestamp;
    public int roll;
    public int pitch;
    public int yaw;
}
