package us.nortera.android.sdk.threads;

import us.nortera.android.sdk.Die;

/**
 * Result of a DieConnectorThread's connection attempt.
 */
public interface ConnectionResultCallback {

    void dieConnectionOK(Die die);

    void dieConnectionFail(Die die, Exception connectionException);
}
