package us.nortera.android.sdk.responsedata;

/**
 * The face the die lies on.
 */
public class FaceData {
    public long timestamp;
    public int face;
}
