/*
 * Immutable major and minor version pair, set once by the constructor and read directly.
 */
package us.nortera.android.sdk.responsedata;

/**
 * Hardware version of a die.
 */
public class HardwareVersion {
    public final int major;
    public final int minor;

    public HardwareVersion(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }
}
