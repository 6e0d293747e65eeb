/*
 * Repeats a callback on its own thread. It sleeps delay milliseconds, calls the listener, sleeps
 * period milliseconds, and loops until interrupted. The listener runs on this timer thread, so a
 * slow listener pushes every later call back.
 */
package us.nortera.android.sdk.timers;

import us.nortera.android.sdk.SDKLog;

/**
 * Calls the listener after the delay and then every period until interrupted.
 */
public class TimerPeriodic extends Thread {
    private static final String TAG = TimerPeriodic.class.getSimpleName();

    private final long delay;
    private final TimeoutListener listener;
    private final long period;

    public TimerPeriodic(long delay, TimeoutListener listener, long period) {
        this.delay = delay;
        this.listener = listener;
        this.period = period;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(delay);
            // An interrupt that arrives while the listener runs is seen here, or by the next
            // sleep, which throws at once because the flag is still set. In either case the
            // listener is not called again.
            while (!isInterrupted()) {
                listener.onTimeout();
                Thread.sleep(period);
            }
        } catch (InterruptedException e) {
            SDKLog.v(TAG, "run(), interrupted");
        }
    }
}
