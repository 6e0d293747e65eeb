package us.nortera.android.sdk;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * For internal usage only: tells the SDK's own listeners of transport events. A set, so a listener
 * registered again is held once.
 */
public class InternalDieConnectionNotifier {

    private static final Set<InternalDieConnectionListener> listeners = new CopyOnWriteArraySet<InternalDieConnectionListener>();

    private InternalDieConnectionNotifier() {
    }

    static void registerConnectionListener(InternalDieConnectionListener listener) {
        listeners.add(listener);
    }

    public static void notifyConnectionLost(Die die) {
        for (InternalDieConnectionListener listener : listeners) {
            listener.onDieConnectionLost(die);
        }
    }
}
