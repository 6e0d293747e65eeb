package us.nortera.android.sdk;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.robolectric.shadows.ShadowLooper;

/**
 * Test helper: one object behind all three listener interfaces, keeping each call as its method
 * name and arguments until a test awaits it. Packets are handled on threads of their own, so calls
 * may come in any order.
 */
public class Recorder {
    public static class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args == null ? new Object[0] : args;
        }
    }

    /** Calls not awaited yet, oldest first; guarded by itself. */
    public final List<Call> calls = new ArrayList<Call>();
    public final Object proxy = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{DiceScanningListener.class, DiceConnectionListener.class, DiceResponseListener.class},
            (p, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? p == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(p) : "Recorder";
                }
                synchronized (calls) {
                    calls.add(new Call(method.getName(), args));
                    calls.notifyAll();
                }
                return null;
            });

    public void register() {
        BluetoothManipulator.registerDiceScanningListener((DiceScanningListener) proxy);
        DiceController.registerDiceConnectionListener((DiceConnectionListener) proxy);
        DiceController.registerDiceResponseListener((DiceResponseListener) proxy);
    }

    public void unregister() {
        BluetoothManipulator.unregisterDiceScanningListener((DiceScanningListener) proxy);
        DiceController.unregisterDiceConnectionListener((DiceConnectionListener) proxy);
        DiceController.unregisterDiceResponseListener((DiceResponseListener) proxy);
    }

    public Object[] await(String name) throws InterruptedException {
        return await(name, 10);
    }

    /**
     * Waits up to the seconds for the oldest call of the named method, while the main looper
     * delivers broadcasts; fails if none comes.
     */
    public Object[] await(String name, int seconds) throws InterruptedException {
        // Counted waits, not the clock: Robolectric's clock stands still unless a test moves it.
        for (int poll = 0; poll < seconds * 100; poll++) {
            ShadowLooper.idleMainLooper();
            synchronized (calls) {
                for (Iterator<Call> it = calls.iterator(); it.hasNext(); ) {
                    Call call = it.next();
                    if (call.name.equals(name)) {
                        it.remove();
                        return call.args;
                    }
                }
                calls.wait(10);
            }
        }
        throw new AssertionError("no call of " + name);
    }
}
