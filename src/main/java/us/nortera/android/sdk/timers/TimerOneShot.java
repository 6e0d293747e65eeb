/*
 * Runs one delayed callback on its own thread. Once started, it sleeps for timeout milliseconds
 * and then calls the listener on that same thread. An interrupt during the sleep logs the event
 * and ends the thread without calling the listener.
 */
package us.nortera.android.sdk.timers;

import us.nortera.android.sdk.SDKLog;

/**
 * Calls the listener once after the given time, unless interrupted first.
 */
public class TimerOneShot extends Thread {
    private static final String TAG = TimerOneShot.class.getSimpleName();

    private final long timeout;
    private final TimeoutListener listener;

    public TimerOneShot(long timeout, TimeoutListener listener) {
        this.timeout = timeout;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            // A negative timeout makes Thread.sleep throw IllegalArgumentException and end the
            // thread, and zero calls the listener at once.
            Thread.sleep(timeout);
        } catch (InterruptedException e) {
            SDKLog.v(TAG, "run(), interrupted before timeout");
            return;
        }
        listener.onTimeout();
    }
}
