package us.nortera.android.sdk.responsedata;

/**
 * Proximity readout, one value per face.
 */
public class ProximityData {
    public long timestamp;
    public int[] readouts;
}
