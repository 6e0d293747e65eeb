package us.nortera.android.sdk.responsedata;

/**
 * One tap, with its direction.
 */
public class TapData {
    public long timestamp;
    public int x;
    public int y;
    public int z;
}
