package us.nortera.android.sdk.responsedata;

/**
 * Calibration of one LED: a factor for each colour.
 */
public class LEDCalibrationData {
    public int r;
    public int g;
    public int b;

    public LEDCalibrationData(int r, int g, int b) {
        this.r = r;
        this.g = g;
        this.b = b;
    }
}
