/*
 * Fans each event about dice out to every registered listener of one of two kinds: connection
 * listeners and response listeners. Registration and removal go through the package-private
 * methods, while the public notify methods are called from the transport and controller, such as
 * BLEservice when an established GATT link drops. Each notify method walks the set that the field
 * holds when its loop starts, on the caller's thread, in HashSet order. A listener that throws
 * stops that event from reaching the listeners after it, because nothing here catches the
 * exception.
 */
package us.nortera.android.sdk;

import java.util.HashSet;

import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.protocol.payload.storage.record.Value;
import us.nortera.android.sdk.protocol.payload.writeonly.animation.NLedAnimation;
import us.nortera.android.sdk.responsedata.*;

/**
 * Tells the registered listeners what happened to the dice. Listener sets are copy-on-write,
 * like BluetoothManipulator's scanning listeners: they are cloned, changed and swapped under a
 * lock, so the notify methods iterate the current set without locking.
 */
public class DiceControllerNotifier {

    /**
     * Holds the connection listeners. Each set stored here is built in full before it is assigned
     * and is not changed after that, so a loop already running keeps a stable view.
     */
    private static HashSet<DiceConnectionListener> diceConnectionListeners = new HashSet<DiceConnectionListener>();
    /**
     * Holds the response listeners, kept under the same clone-and-swap rule as the connection set.
     */
    private static HashSet<DiceResponseListener> diceResponseListeners = new HashSet<DiceResponseListener>();
    /**
     * Shared by the writers of both sets. It makes each clone, change and swap one step, so two
     * registrations at the same time cannot both clone the same old set and lose one of the
     * additions.
     */
    private static final Object listenersLock = new Object();

    /**
     * Everything here is static, so no instance is ever needed.
     */
    private DiceControllerNotifier() {
    }

    /**
     * HashSet.clone returns Object, so the cast to the generic set type is unchecked. The same
     * holds for the three methods below.
     */
    @SuppressWarnings("unchecked")
    static void registerDiceConnectionListener(DiceConnectionListener listener) {
        synchronized (listenersLock) {
            // The clone is shallow: the new set holds the same listener objects, not copies of
            // them.
            HashSet<DiceConnectionListener> tmp = (HashSet<DiceConnectionListener>) diceConnectionListeners.clone();
            // Adding a listener that is already present, as judged by equals, leaves the set
            // unchanged, so it is still called only once per event. The example's proxy listener
            // has identity equality, so registering it twice counts once.
            tmp.add(listener);
            // The field is only pointed at tmp once tmp is complete, so no loop can iterate a
            // half-changed set.
            diceConnectionListeners = tmp;
        }
    }

    @SuppressWarnings("unchecked")
    static void unregisterDiceConnectionListener(DiceConnectionListener listener) {
        synchronized (listenersLock) {
            HashSet<DiceConnectionListener> tmp = (HashSet<DiceConnectionListener>) diceConnectionListeners.clone();
            // Removing a listener that was never registered leaves an equal copy in place and does
            // nothing else.
            tmp.remove(listener);
            diceConnectionListeners = tmp;
        }
    }

    @SuppressWarnings("unchecked")
    static void registerDiceResponseListener(DiceResponseListener listener) {
        synchronized (listenersLock) {
            HashSet<DiceResponseListener> tmp = (HashSet<DiceResponseListener>) diceResponseListeners.clone();
            // The same single listener object may sit in both sets, as in the example, which
            // registers one proxy for both interfaces.
            tmp.add(listener);
            diceResponseListeners = tmp;
        }
    }

    @SuppressWarnings("unchecked")
    static void unregisterDiceResponseListener(DiceResponseListener listener) {
        synchronized (listenersLock) {
            HashSet<DiceResponseListener> tmp = (HashSet<DiceResponseListener>) diceResponseListeners.clone();
            tmp.remove(listener);
            diceResponseListeners = tmp;
        }
    }

    /**
     * The enhanced for reads the field once. A listener that registers or unregisters during this
     * call swaps in a new set and does not disturb the set being walked, so no
     * ConcurrentModificationException occurs. That change only shows from the next notification
     * on.
     */
    public static void notifyConnectionListenersConnectionEstabilished(Die die) {
        for (DiceConnectionListener listener : diceConnectionListeners) {
            listener.onConnectionEstablished(die);
        }
    }

    /**
     * The same callback reports a failed connect, a failed authentication and a deliberate
     * disconnect. The example waits for onConnectionFailed after disconnectDie, so listeners tell
     * these apart only by e.
     */
    public static void notifyConnectionListenersConnectionFailed(Die die, Exception e) {
        for (DiceConnectionListener listener : diceConnectionListeners) {
            listener.onConnectionFailed(die, e);
        }
    }

    /**
     * BLEservice calls this only when the GATT reports disconnected while the link was
     * established, right after InternalDieConnectionNotifier.notifyConnectionLost. A connect
     * attempt that never got established therefore does not reach this method.
     */
    public static void notifyConnectionListenersConnectionLost(Die die) {
        for (DiceConnectionListener listener : diceConnectionListeners) {
            listener.onConnectionLost(die);
        }
    }

    /**
     * A null e means data holds the roll. Every response listener gets each roll, whichever die it
     * comes from, so listeners that follow one die compare the die argument.
     */
    public static void notifyRoll(Die die, RollData data, Exception e) {
        for (DiceResponseListener listener : diceResponseListeners) {
            listener.onRoll(die, data, e);
        }
    }

    public static void notifyFaceReadout(Die die, FaceData data, Exception e) {
        for (DiceResponseListener listener : diceResponseListeners) {
            listener.onFaceReadout(die, data, e);
        }
    }

    public static void notifyTapReadout(Die die, TapData data, Exception e) {
        for (DiceResponseListener listener : diceResponseListeners) {
            listener.onTapReadout(die, data, e);
        }
    }

    public static void notifyDiceResponseListenersCapacitiveStatus(Die die, TouchData data, Exception e) {
        for (DiceResponseListener listener : diceResponseListeners) {
            listener.onCapacitiveStatus(die, data, e);
        }
    }

    public static void notifyCapacitiveReadout(Die die, ProximityData data, Exception e) {
        for (DiceResponseListener listener : diceResponseListeners) {
            listener.onCapacitiveReadout(die, data, e);
        }
    }

    public static void notifyAccelerometerReadout(Die die, AccelerometerData data, Exception e) {
        for (DiceResponseListener listener : diceResponseListeners) {
            listener.onAccelerometerReadout(die, data, e);
        }
    }

    public static void notifyMagnetometerReadout(Die die, MagnetometerData data, Exception e) {
        for (DiceResponseListener listener : diceResponseListeners) {
            listener.onMagnetometerReadout(die, data, e);
        }
    }

    public static void notifyOrientationReadout(Die die, OrientationData data, Exception e) {
        for (DiceResponseListener listener : diceResponseListeners) {
            listener.onOrientationReadout(die, data, e);
        }
    }

    public static void notifyThermometerReadout(Die die, TemperatureData data, Exception e) {
        for (DiceResponseListener listener : diceResponseListeners) {
            listener.onThermometerReadout(die, data, e);
        }
    }

    public static void notifyPowerModeReadout(Die die, PowerModeData data, Exception e) {
        for (DiceResponseListener listener : diceResponseListeners) {
            listener.onPowerModeReadout(die, data, e);
        }
    }

    public static void notifyBatteryStateReadout(Die die, BatteryStateData data, Exception e) {
        for (DiceResponseListener listener : diceResponseListeners) {
            listener.onBatteryStateReadout(die, data, e);
        }
    }

    /**
     * Unlike the readouts, this event has no exception argument, so no failure of it can be
     * reported here.
     */
    public static void notifyDiceResponseListenersLedState(Die die, NLedAnimation animation) {
        for (DiceResponseListener listener : diceResponseListeners) {
            listener.onLedState(die, animation);
        }
    }

    public static void notifyDiceResponseListenersDiceStats(Die die, DiceStatisticsData data, Exception e) {
        for (DiceResponseListener listener : diceResponseListeners) {
            listener.onDiceStats(die, data, e);
        }
    }

    /**
     * The example's subscribeRolls step waits for this call before it expects any rolls.
     */
    public static void notifyDiceResponseListenersEventControlStatus(Die die, int status, Constants.DataSource source) {
        for (DiceResponseListener listener : diceResponseListeners) {
            listener.onEventControlStatus(die, status, source);
        }
    }

    /**
     * This overload and the next differ only in argument order and types: (die, int, source)
     * reports a status from the die, and (die, source, exception) reports a refusal before
     * anything was sent. An int argument picks this one.
     */
    public static void notifyDiceResponseListenersEventConfigUpdated(Die die, int status, Constants.DataSource source) {
        for (DiceResponseListener listener : diceResponseListeners) {
            listener.onEventConfigUpdated(die, status, source);
        }
    }

    /**
     * The exception variant of onEventConfigUpdated.
     */
    public static void notifyDiceResponseListenersEventConfigUpdated(Die die, Constants.DataSource source, Exception e) {
        for (DiceResponseListener listener : diceResponseListeners) {
            listener.onEventConfigUpdated(die, source, e);
        }
    }

    public static void notifyDiceResponseListenersConfigurationFailedRead(Die die, int status, Constants.DataSource source) {
        for (DiceResponseListener listener : diceResponseListeners) {
            listener.onConfigurationFailedRead(die, status, source);
        }
    }

    public static void notifyDiceResponseListenersAccelerometerConfig(Die die, int freq, int type) {
        for (DiceResponseListener listener : diceResponseListeners) {
            listener.onAccelerometerConfig(die, freq, type);
        }
    }

    public static void notifyDiceResponseListenersMagnetometerConfig(Die die, int freq, int type) {
        for (DiceResponseListener listener : diceResponseListeners) {
            listener.onMagnetometerConfig(die, freq, type);
        }
    }

    public static void notifyDiceResponseListenersOrientationConfig(Die die, int freq) {
        for (DiceResponseListener listener : diceResponseListeners) {
            listener.onOrientationConfig(die, freq);
        }
    }

    public static void notifyDiceResponseListenersProximityConfig(Die die, int freq) {
        for (DiceResponseListener listener : diceResponseListeners) {
            listener.onProximityConfig(die, freq);
        }
    }

    /**
     * A null e means the animation was sent. The example waits for this call after
     * runStandardAnimation.
     */
    public static void notifyDiceResponseListenersLedAnimationStatus(Die die, Exception e) {
        for (DiceResponseListener listener : diceResponseListeners) {
            listener.onLedAnimationStatus(die, e);
        }
    }

    public static void notifyDiceResponseListenersSetMode(Die die, Exception e) {
        for (DiceResponseListener listener : diceResponseListeners) {
            listener.onSetMode(die, e);
        }
    }

    public static void notifyDiceResponseListenersPSFailedOperation(Die die, Exception e) {
        for (DiceResponseListener listener : diceResponseListeners) {
            listener.onPSFailedOperation(die, e);
        }
    }

    /**
     * This passes only a raw status, unlike onPSFailedOperation, which carries an exception.
     */
    public static void notifyDiceResponseListenersInvaildPSCommunication(Die die, int status) {
        for (DiceResponseListener listener : diceResponseListeners) {
            listener.onInvaildPSCommunication(die, status);
        }
    }

    /**
     * No data goes with this call. Listeners read the record descriptions from
     * die.valueDescriptions, which must already be filled when this runs.
     */
    public static void notifyDiceResponseListenersPersistentStorageInitialized(Die die) {
        for (DiceResponseListener listener : diceResponseListeners) {
            listener.onPersistentStorageInitialized(die);
        }
    }

    public static void notifyDiceResponseListenersRestored(Die die, int status) {
        for (DiceResponseListener listener : diceResponseListeners) {
            listener.onRestored(die, status);
        }
    }

    /**
     * The handle names the persistent storage record that value belongs to, matching the handle
     * later reported by onPSValueWritten.
     */
    public static void notifyDiceResponseListenersPSValueRead(Die die, int handle, Value value) {
        for (DiceResponseListener listener : diceResponseListeners) {
            listener.onPSValueRead(die, handle, value);
        }
    }

    public static void notifyDiceResponseListenersPSValueWritten(Die die, int handle) {
        for (DiceResponseListener listener : diceResponseListeners) {
            listener.onPSValueWritten(die, handle);
        }
    }

    public static void notifyISFailOperation(Die die, int code) {
        for (DiceResponseListener listener : diceResponseListeners) {
            listener.onISFailOperation(die, code);
        }
    }

    public static void notifyDiceNameRead(Die die, String name) {
        for (DiceResponseListener listener : diceResponseListeners) {
            listener.onDiceNameRead(die, name);
        }
    }

    public static void notifyDiceNameWrite(Die die) {
        for (DiceResponseListener listener : diceResponseListeners) {
            listener.onDiceNameWrite(die);
        }
    }

    public static void notifyDiceValidationLevelRead(Die die, int value) {
        for (DiceResponseListener listener : diceResponseListeners) {
            listener.onDiceValidationLevelRead(die, value);
        }
    }

    public static void notifyDiceValidationLevelWrite(Die die) {
        for (DiceResponseListener listener : diceResponseListeners) {
            listener.onDiceValidationLevelWrite(die);
        }
    }

    public static void notifyEndAnimationRead(Die die, int value) {
        for (DiceResponseListener listener : diceResponseListeners) {
            listener.onEndAnimationRead(die, value);
        }
    }

    public static void notifyEndAnimationWrite(Die die) {
        for (DiceResponseListener listener : diceResponseListeners) {
            listener.onEndAnimationWrite(die);
        }
    }

    public static void notifyBrandPacetRead(Die die, int value) {
        for (DiceResponseListener listener : diceResponseListeners) {
            listener.onBrandPacetRead(die, value);
        }
    }

    public static void notifyBrandPacetWrite(Die die) {
        for (DiceResponseListener listener : diceResponseListeners) {
            listener.onBrandPacetWrite(die);
        }
    }

    /**
     * The one array object goes to every listener in turn, so a listener that changes its elements
     * changes what the later listeners see.
     */
    public static void notifyAccelelometerCalibrationRead(Die die, int[] value) {
        for (DiceResponseListener listener : diceResponseListeners) {
            listener.onAccelelometerCalibrationRead(die, value);
        }
    }

    public static void notifyAccelelometerCalibrationWrite(Die die) {
        for (DiceResponseListener listener : diceResponseListeners) {
            listener.onAccelelometerCalibrationWrite(die);
        }
    }

    /**
     * The same shared-array rule holds for the magnetometer calibration.
     */
    public static void notifyMagnetometerCalibrationRead(Die die, int[] value) {
        for (DiceResponseListener listener : diceResponseListeners) {
            listener.onMagnetometerCalibrationRead(die, value);
        }
    }

    public static void notifyMagnetometerCalibrationWrite(Die die) {
        for (DiceResponseListener listener : diceResponseListeners) {
            listener.onMagnetometerCalibrationWrite(die);
        }
    }

    /**
     * Listeners share both the array and the LEDCalibrationData objects in it.
     */
    public static void notifyLEDCalibrationRead(Die die, LEDCalibrationData[] value) {
        for (DiceResponseListener listener : diceResponseListeners) {
            listener.onLEDCalibrationRead(die, value);
        }
    }

    /**
     * Like the other write confirmations, this carries only the die, so the value written is not
     * passed back.
     */
    public static void notifyLEDCalibrationWrite(Die die) {
        for (DiceResponseListener listener : diceResponseListeners) {
            listener.onLEDCalibrationWrite(die);
        }
    }
}
