/*
 * Immutable three-part version that exposes only major through a getter; ConnectionJobsTest
 * expects major 1 to connect and major 2 to be refused.
 */
package us.nortera.android.sdk.responsedata;

/**
 * Software version of a die: major.minor.build.
 */
public class SoftwareVersion {
    private final int major;
    private final int minor;
    private final int build;

    public SoftwareVersion(int major, int minor, int build) {
        this.major = major;
        this.minor = minor;
        this.build = build;
    }

    public int getMajor() {
        return major;
    }

    @Override
    public String toString() {
        // Joins the parts with dots, so (1, 4, 12) prints as "1.4.12".
        return major + "." + minor + "." + build;
    }
}
