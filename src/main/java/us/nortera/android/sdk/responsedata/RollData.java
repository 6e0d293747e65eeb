package us.nortera.android.sdk.responsedata;

/**
 * One roll: when it ended, how long it took, its flags and the face it ended on.
 */
public class RollData {
    public long timestamp;
    public int duration;
    public int flags;
    public int face;
}
