package us.nortera.android.sdk;

import java.lang.reflect.Proxy;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

/**
 * Test helper: one object behind all three listener interfaces, queueing each call as its method
 * name and arguments.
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

    public final LinkedBlockingQueue<Call> calls = new LinkedBlockingQueue<Call>();
    public final Object proxy = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{DiceScanningListener.class, DiceConnectionListener.class, DiceResponseListener.class},
            (p, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? p == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(p) : "Recorder";
                }
                calls.add(new Call(method.getName(), args));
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

    /**
     * Waits up to 10 s for the next call of the named method, skipping others, while the main
     * looper delivers broadcasts; fails if none comes.
     */
    public Object[] await(String name) throws InterruptedException {
        // Counted polls, not the clock: Robolectric's clock stands still unless a test moves it.
        for (int poll = 0; poll < 1000; poll++) {
            ShadowLooper.idleMainLooper();
            Call call = calls.poll(10, TimeUnit.MILLISECONDS);
            if (call != null && call.name.equals(name)) {
                return call.args;
            }
        }
        throw new AssertionError("no call of " + name);
    }
}
