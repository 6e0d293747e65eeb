package us.nortera.android.sdk.timers;

/**
 * Called by the timers when their time is up.
 */
public interface TimeoutListener {

    void onTimeout();
}
