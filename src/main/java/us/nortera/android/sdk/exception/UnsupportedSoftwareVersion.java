package us.nortera.android.sdk.exception;

import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.responsedata.SoftwareVersion;

/**
 * The die runs a major software version newer than the SDK supports.
 */
public class UnsupportedSoftwareVersion extends DieException {

    public UnsupportedSoftwareVersion(Die die, SoftwareVersion version) {
        super("Die " + die.getAddress() + " runs unsupported software version " + version);
    }
}
