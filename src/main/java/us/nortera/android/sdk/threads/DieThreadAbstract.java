package us.nortera.android.sdk.threads;

import us.nortera.android.sdk.Die;

/**
 * Base of the threads that serve one die.
 */
public abstract class DieThreadAbstract extends Thread {

    protected Die die;

    /**
     * Log prefix naming the die.
     */
    protected final String KEY;

    public DieThreadAbstract(Die die, String name) {
        super(name);
        this.die = die;
        KEY = "[" + die.getAddress() + "] ";
    }

    public static String getThreadName(String tag, Die die) {
        return tag + "-" + die.getAddress();
    }
}
