package us.nortera.android.sdk.responsedata;

/**
 * The die's counters and the number of rolls per face.
 */
public class DiceStatisticsData {
    public long validRolls;
    public long totalRolls;
    public long connectedTime;
    public long timesAuthorized;
    public long rollTime;
    public long chargingCycles;
    public long chargingTime;
    public long[] rolls;
    public long wakeupCount;
}
