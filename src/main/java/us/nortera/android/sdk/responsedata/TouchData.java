package us.nortera.android.sdk.responsedata;

/**
 * Touch sensors: the current state and which sensors changed, one bit per face.
 */
public class TouchData {
    public long timestamp;
    public int current_state_mask;
    public int change_mask;
}
