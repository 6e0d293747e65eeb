/*
 * Holds a readout time and a temperature, which DieJobsTest expects in tenths divided down.
 */
package us.nortera.android.sdk.responsedata;

/**
 * Temperature readout.
 */
public class TemperatureData {
    public long timestamp;
    public float temperature;
}
