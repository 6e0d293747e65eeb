/*
 * Mutable holder that pairs a readout time with a power mode enum value.
 */
package us.nortera.android.sdk.responsedata;

import us.nortera.android.sdk.protocol.constants.Constants;

/**
 * Power mode readout.
 */
public class PowerModeData {
    public long timestamp;
    public Constants.PowerMode mode;
}
