/*
 * Static entry point for talking to dice over classic Bluetooth or Bluetooth LE; each call picks
 * the transport from BluetoothManipulator.BluetoothLECheck. initiate must run first: it stores the
 * eight-value developer key, fills the tables that turn incoming bytes into packet objects, and
 * registers the connection handler. connect adds a die to diceToConnect, gives it a DieControlUnit
 * and starts a DieConnectorThread guarded by a one-shot timer. Once the link is up, the handler
 * requests an authentication challenge, and a shared periodic timer watches its send time until
 * markDieAsAuthenticated or markDieAsFailure settles the die. The other public methods validate
 * arguments, report bad ones to response listeners, and then either queue a request on the die's
 * control unit or call its LE service directly.
 */
package us.nortera.android.sdk;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import us.nortera.android.sdk.exception.AuthenticationException;
import us.nortera.android.sdk.exception.DieException;
import us.nortera.android.sdk.exception.InvalidArgumentException;
import us.nortera.android.sdk.protocol.DataPacketFactory;
import us.nortera.android.sdk.protocol.DicePacketFactory;
import us.nortera.android.sdk.protocol.basic.DataPacket;
import us.nortera.android.sdk.protocol.basic.DicePacket;
import us.nortera.android.sdk.protocol.basic.Notification;
import us.nortera.android.sdk.protocol.basic.NotifyRequest;
import us.nortera.android.sdk.protocol.basic.NotifyResponse;
import us.nortera.android.sdk.protocol.basic.ReadRequest;
import us.nortera.android.sdk.protocol.basic.ReadResponse;
import us.nortera.android.sdk.protocol.basic.WriteRequest;
import us.nortera.android.sdk.protocol.basic.WriteResponse;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.protocol.constants.ISConstants;
import us.nortera.android.sdk.protocol.constants.UUIDs;
import us.nortera.android.sdk.protocol.payload.auth.AuthenticateChallengePacket;
import us.nortera.android.sdk.protocol.payload.auth.AuthenticateKeyPacket;
import us.nortera.android.sdk.protocol.payload.auth.AuthenticateStatusPacket;
import us.nortera.android.sdk.protocol.payload.auth.info.SystemInformationPacket;
import us.nortera.android.sdk.protocol.payload.config.AccelerometerConfigurationPacket;
import us.nortera.android.sdk.protocol.payload.config.MagnetometerConfigurationPacket;
import us.nortera.android.sdk.protocol.payload.config.ModeConfigurationPacket;
import us.nortera.android.sdk.protocol.payload.config.OrientationConfigurationPacket;
import us.nortera.android.sdk.protocol.payload.config.ProximityConfigurationPacket;
import us.nortera.android.sdk.protocol.payload.notifiable.AccelerometerPacket;
import us.nortera.android.sdk.protocol.payload.notifiable.BatteryStatePacket;
import us.nortera.android.sdk.protocol.payload.notifiable.CapacitySensorPacket;
import us.nortera.android.sdk.protocol.payload.notifiable.FacePacket;
import us.nortera.android.sdk.protocol.payload.notifiable.MagnetometerPacket;
import us.nortera.android.sdk.protocol.payload.notifiable.OrientationPacket;
import us.nortera.android.sdk.protocol.payload.notifiable.PowerModePacket;
import us.nortera.android.sdk.protocol.payload.notifiable.RollPacket;
import us.nortera.android.sdk.protocol.payload.notifiable.TapPacket;
import us.nortera.android.sdk.protocol.payload.notifiable.TemperaturePacket;
import us.nortera.android.sdk.protocol.payload.notifiable.TouchPacket;
import us.nortera.android.sdk.protocol.payload.readonly.DiceStatisiticsPacket;
import us.nortera.android.sdk.protocol.payload.storage.InternalStorageRequestPacket;
import us.nortera.android.sdk.protocol.payload.storage.StorageRequestPacket;
import us.nortera.android.sdk.protocol.payload.storage.StorageRequestPacketSelection;
import us.nortera.android.sdk.protocol.payload.storage.payload.AccelelometerCalibrationPacket;
import us.nortera.android.sdk.protocol.payload.storage.payload.BrandPacket;
import us.nortera.android.sdk.protocol.payload.storage.payload.DeviceNamePacket;
import us.nortera.android.sdk.protocol.payload.storage.payload.EndAnimationPacket;
import us.nortera.android.sdk.protocol.payload.storage.payload.GetDescriptionPSPacket;
import us.nortera.android.sdk.protocol.payload.storage.payload.GetValuePSPacket;
import us.nortera.android.sdk.protocol.payload.storage.payload.LEDCalibrationPacket;
import us.nortera.android.sdk.protocol.payload.storage.payload.MagnetometerCalibrationPacket;
import us.nortera.android.sdk.protocol.payload.storage.payload.RestoreDefaultsISPacket;
import us.nortera.android.sdk.protocol.payload.storage.payload.SetValuePSPacket;
import us.nortera.android.sdk.protocol.payload.storage.payload.ValidationLevelPacket;
import us.nortera.android.sdk.protocol.payload.storage.record.ArrayValue;
import us.nortera.android.sdk.protocol.payload.storage.record.IntegerValue;
import us.nortera.android.sdk.protocol.payload.storage.record.String32Value;
import us.nortera.android.sdk.protocol.payload.storage.record.Vector3;
import us.nortera.android.sdk.protocol.payload.storage.record.Vector3Value;
import us.nortera.android.sdk.protocol.payload.writeonly.SleepPacket;
import us.nortera.android.sdk.protocol.payload.writeonly.animation.NLedAnimation;
import us.nortera.android.sdk.protocol.payload.writeonly.animation.NLedAnimationPacket;
import us.nortera.android.sdk.protocol.payload.writeonly.animation.NLedKeyframe;
import us.nortera.android.sdk.protocol.payload.writeonly.animation.NLedSequence;
import us.nortera.android.sdk.responsedata.LEDCalibrationData;
import us.nortera.android.sdk.responsedata.SoftwareVersion;
import us.nortera.android.sdk.threads.ConnectionResultCallback;
import us.nortera.android.sdk.threads.DieConnectorThread;
import us.nortera.android.sdk.timers.TimeoutListener;
import us.nortera.android.sdk.timers.TimerOneShot;
import us.nortera.android.sdk.timers.TimerPeriodic;

public class DiceController {

    private static final String TAG = DiceController.class.getSimpleName();

    /**
     * Control units of the dice being connected or connected.
     */
    private static Map<Die, DieControlUnit> diceControlUnits = new HashMap<Die, DieControlUnit>();

    /**
     * connect adds each die that is not yet authenticated to this list. kill and markDieAsFailure
     * remove it again.
     */
    private static List<Die> diceAll = new ArrayList<Die>();

    @Deprecated public static final long timeoutForSendingPacket = 1600;
    /**
     * Thirty seconds, in milliseconds, that a challenge request may stay unanswered.
     * hasAuthenticationPacketTimedout compares the elapsed wall-clock time against it with a
     * strict greater-than.
     */
    private static final long timeoutForAuthentication = 30000;

    /**
     * The single periodic timer that drives checkAuthenticationPackets. It is non-null only after
     * enableAuthTimer has started it and before disableAuthTimerConditionally stops it and clears
     * the field.
     */
    private static TimerPeriodic authenticationPacketsTimer;
    private static TimerPeriodic deauthenticationPacketsTimer;
    /**
     * Eight values set by initiate and passed to Authentication.challenge_key for every challenge
     * answer. The field holds the caller's array itself, not a copy, so later changes to that
     * array change the answers.
     */
    private static int[] developerKey;

    /**
     * Dice between connect and the end of authentication. LinkedHashSet ignores a repeated add and
     * keeps connect order, so timeouts are checked and pending dice cancelled in that order. The
     * authentication timer is stopped only when this set is empty.
     */
    private static LinkedHashSet<Die> diceToConnect = new LinkedHashSet<Die>();
    /**
     * Dice that have finished authentication. isDieAuthenticated reads this set, and connect
     * refuses any die that is already in it.
     */
    private static LinkedHashSet<Die> diceAuthenticated = new LinkedHashSet<Die>();

    /**
     * Frame-type readers keyed by the opcode byte. The same map object is handed to every
     * DieConnectorThread, so its entries must be registered before connect is called.
     */
    private final static Map<Byte, DicePacketFactory<?>> readers = new HashMap<Byte, DicePacketFactory<?>>();
    /**
     * Payload readers for the classic path, keyed by the integer opcodes in UUIDs. getDataReaders
     * looks them up and falls back to an empty-packet factory.
     */
    private final static Map<Integer, DataPacketFactory<?>> dataReaders = new HashMap<Integer, DataPacketFactory<?>>();
    /**
     * Payload readers for the LE path, keyed by characteristic UUID. getDataReadersLE and
     * checkDataReaderLe read this map.
     */
    private final static Map<UUID, DataPacketFactory<?>> dataReadersLE = new HashMap<UUID, DataPacketFactory<?>>();
    /**
     * The one handler instance. It serves both as the listener registered in initiate and as the
     * callback given to every DieConnectorThread, and its callback methods forward back to this
     * same instance.
     */
    private final static DieConnectionHandler dieConnector = new DieConnectionHandler();

    /**
     * For each die, the time in ms when a challenge request was sent, or -1 once the die no longer
     * needs timing. A die with no entry here never times out through this map.
     */
    private static Map<Die, Long> diceAuthenticationPacketsSendTimes = new HashMap<Die, Long>();
    /**
     * One listener object shared by every authentication timer that enableAuthTimer creates.
     */
    private final static DieAuthenticationPacketsKeeper authenticationPacketsKeeper = new DieAuthenticationPacketsKeeper();

    /**
     * Connection-stage deadlines for the classic path, chosen by bond state in
     * chooseTimeoutForConnection. The LE path ignores both and uses 35000 ms.
     */
    private static final long TIMEOUT_NONBONDED = 5 * 10000; // 50s
    private static final long TIMEOUT_BONDED = 5 * 5000; // 25s

    /**
     * The value returned by getMaxSupportedMajorSoftwareVersion. The same instance is handed to
     * every caller.
     */
    private static SoftwareVersion maxSupportedSoftwareVersion = new SoftwareVersion(1,0,0);

    /**
     * Private, because the class is used only through its static members.
     */
    private DiceController() {}

    /**
     * Initiates DiceController class, sets developer key and registers listeners.
     *
     * @param developerKey Developer key used during authentication process
     */
    public static void initiate(final int[] developerKey) {
        SDKLog.d(TAG, "DiceController - creating controller");

        // The key length is checked before any state changes, so a rejected key leaves the
        // previous key and the reader tables untouched. A null key throws NullPointerException
        // when its length is read.
        if (developerKey.length != 8) {
            throw new IllegalArgumentException("Developer key must have 8 bytes.");
        }

        DiceController.developerKey = developerKey;
        // Frame-type readers: bytes 2, 4, 6 and 7 map to write responses, read responses, notify
        // responses and unsolicited notifications.
        addPacketReader((byte) 2, WriteResponse.CREATOR);
        addPacketReader((byte) 4, ReadResponse.CREATOR);
        addPacketReader((byte) 6, NotifyResponse.CREATOR);
        addPacketReader((byte) 7, Notification.CREATOR);

        // Data packets -- Notifications

        addDataReader(UUIDs.SensorAccelerometer, AccelerometerPacket.CREATOR);
        // Each classic opcode maps to the factory that decodes its payload. The same packet
        // classes are registered again below under LE characteristic UUIDs, so both transports
        // decode into the same packet types.
        addDataReader(UUIDs.BatteryState, BatteryStatePacket.CREATOR);
        addDataReader(UUIDs.SensorProximity, CapacitySensorPacket.CREATOR);
        addDataReader(UUIDs.SensorProximityTouch, TouchPacket.CREATOR);
        addDataReader(UUIDs.SensorMagnetometer, MagnetometerPacket.CREATOR);
        addDataReader(UUIDs.RollStatus, RollPacket.CREATOR);
        addDataReader(UUIDs.Tap, TapPacket.CREATOR);
        addDataReader(UUIDs.FaceChanged, FacePacket.CREATOR);
        addDataReader(UUIDs.PowerMode, PowerModePacket.CREATOR);
        addDataReader(UUIDs.SensorThermometer, TemperaturePacket.CREATOR);
        addDataReader(UUIDs.SensorOrientation, OrientationPacket.CREATOR);
        addDataReader(UUIDs.DiceStats, DiceStatisiticsPacket.CREATOR);
        addDataReader(UUIDs.SystemInformation, SystemInformationPacket.CREATOR);
        addDataReader(UUIDs.Led, NLedAnimationPacket.CREATOR);
        addDataReader(UUIDs.Sleep, SleepPacket.CREATOR);
        addDataReader(UUIDs.SetMode, ModeConfigurationPacket.CREATOR);
        addDataReader(UUIDs.SensorAccelerometerConfig, AccelerometerConfigurationPacket.CREATOR);
        addDataReader(UUIDs.SensorMagnetometerConfig, MagnetometerConfigurationPacket.CREATOR);
        addDataReader(UUIDs.SensorProximityConfig, ProximityConfigurationPacket.CREATOR);
        addDataReader(UUIDs.SensorOrientationConfig, OrientationConfigurationPacket.CREATOR);

        // Challenge is also the opcode of the challenge read sent by authenticateToDie on the
        // classic path.
        addDataReader(UUIDs.Challenge, AuthenticateChallengePacket.CREATOR);
        // These factories decode the key packet type that generateAuthenticationResponsePacket
        // builds and the status packet of the challenge exchange.
        addDataReader(UUIDs.Key, AuthenticateKeyPacket.CREATOR);
        addDataReader(UUIDs.ChallengeStatus, AuthenticateStatusPacket.CREATOR);

        // Storage traffic uses StorageRequestPacketSelection, the same wrapper that every
        // persistent-storage method below writes to this opcode.
        addDataReader(UUIDs.PersistentStorage, StorageRequestPacketSelection.CREATOR);

        // The LE table registers the same 24 packet factories as the classic table, in the same
        // order, keyed by characteristic UUID instead of by integer opcode.
        addDataReaderLE(UUIDs.KCharacteristicAccelerometer, AccelerometerPacket.CREATOR);
        addDataReaderLE(UUIDs.kCharacteristicBattery, BatteryStatePacket.CREATOR);
        addDataReaderLE(UUIDs.KCharacteristicProximity, CapacitySensorPacket.CREATOR);
        addDataReaderLE(UUIDs.KCharacteristicTouch, TouchPacket.CREATOR);
        addDataReaderLE(UUIDs.KCharacteristicMagnetometer, MagnetometerPacket.CREATOR);
        addDataReaderLE(UUIDs.KCharacteristicRollStatus, RollPacket.CREATOR);
        addDataReaderLE(UUIDs.KCharacteristicTap, TapPacket.CREATOR);
        addDataReaderLE(UUIDs.KCharacteristicFaceChanged, FacePacket.CREATOR);
        addDataReaderLE(UUIDs.kCharacteristicPowerMode, PowerModePacket.CREATOR);
        addDataReaderLE(UUIDs.KCharacteristicThermometer, TemperaturePacket.CREATOR);
        addDataReaderLE(UUIDs.KCharacteristicOrientation, OrientationPacket.CREATOR);
        addDataReaderLE(UUIDs.KCharacteristicStats, DiceStatisiticsPacket.CREATOR);
        addDataReaderLE(UUIDs.kCharacteristicSystemInformation, SystemInformationPacket.CREATOR);
        addDataReaderLE(UUIDs.KCharacteristicLed, NLedAnimationPacket.CREATOR);
        addDataReaderLE(UUIDs.kCharacteristicSleep, SleepPacket.CREATOR);
        addDataReaderLE(UUIDs.kCharacteristicSetMode, ModeConfigurationPacket.CREATOR);
        addDataReaderLE(UUIDs.kCharacteristicAccelerometerConfig, AccelerometerConfigurationPacket.CREATOR);
        addDataReaderLE(UUIDs.kCharacteristicMagnetometerConfig, MagnetometerConfigurationPacket.CREATOR);
        addDataReaderLE(UUIDs.kCharacteristicProximityConfig, ProximityConfigurationPacket.CREATOR);
        addDataReaderLE(UUIDs.kCharacteristicOrientationConfig, OrientationConfigurationPacket.CREATOR);
        addDataReaderLE(UUIDs.kCharacteristicChallenge, AuthenticateChallengePacket.CREATOR);
        addDataReaderLE(UUIDs.kCharacteristicKey, AuthenticateKeyPacket.CREATOR);
        addDataReaderLE(UUIDs.kCharacteristicChallengeStatus, AuthenticateStatusPacket.CREATOR);
        addDataReaderLE(UUIDs.kCharacteristicPersistentStorage, StorageRequestPacketSelection.CREATOR);

        // The handler is registered after both tables are filled, so it is attached only once
        // incoming packets can be decoded.
        InternalDieConnectionNotifier.registerConnectionListener(dieConnector);
    }

    /**
     * Returns, rather than throws, an InvalidArgumentException when p lies outside the inclusive
     * range lowerBound..upperBound, and null otherwise. Callers chain checks on e == null and pass
     * the first failure to a listener. Example: freq 0 checked against 1..30 gives "Argument
     * freq:0 is out of specified range (1,30)", while 1 and 30 both pass.
     */
    private static InvalidArgumentException checkParameter(final int p, final String pName, final int lowerBound, final int upperBound) {
        return (p < lowerBound || p > upperBound)
                ? new InvalidArgumentException("Argument " + pName + ":" + p + " is out of specified range (" + lowerBound + "," + upperBound + ")")
                : null;
    }

    /**
     * Uses the same convention as checkParameter: it returns null when the condition holds and
     * otherwise an exception carrying the given message, so both helpers can be mixed in one
     * chain.
     */
    private static InvalidArgumentException checkCondition(final boolean condition, final String conditionErrorMessage) {
        return !condition
                ? new InvalidArgumentException(conditionErrorMessage)
                : null;
    }

    /**
     * For internal usage only.
     *
     * @return A map of opcodes and PacketReaders
     */
    @Deprecated
    static Map<Byte, DicePacketFactory<?>> getReaders() {
        // Returns the live map, not a copy, so any change a caller makes alters how every later
        // connection decodes frames.
        return readers;
    }

    /**
     * For internal usage only.
     *
     * @return DataPacketFactory registered for the opcode, or a default one
     */
    @Deprecated
    public static DataPacketFactory<?> getDataReaders(final int opcode) {
        // An unknown opcode never yields null. Each miss builds a fresh anonymous factory that
        // ignores the die and the bytes and returns an empty DataPacket, so callers can decode
        // without a null check.
        final DataPacketFactory<?> instance = dataReaders.get(opcode);
        return instance != null
                ? instance
                : new DataPacketFactory<DataPacket>() {

            @Override
            public DataPacket readPacket(Die fromDie, final byte[] forData) {
                return new DataPacket();
            }

            @Override
            public DataPacket getInstance() {
                return new DataPacket();
            }
        };
    }

    /**
     * For internal usage only.
     *
     * @return DataPacketFactory registered for the characteristic UUID, or a default one
     */
    @Deprecated
    public static DataPacketFactory<?> getDataReadersLE(final UUID opcodeLE) {
        // Same fallback as getDataReaders, but keyed by LE characteristic UUID. An unregistered
        // UUID decodes to an empty DataPacket.
        final DataPacketFactory<?> instance = dataReadersLE.get(opcodeLE);
        return instance != null
                ? instance
                : new DataPacketFactory<DataPacket>() {

            @Override
            public DataPacket readPacket(Die fromDie, final byte[] forData) {
                return new DataPacket();
            }

            @Override
            public DataPacket getInstance() {
                return new DataPacket();
            }
        };
    }

    /**
     * For internal usage only.
     *
     * @param fromDie that packet comes from
     * @param dp      received packet
     */
    @Deprecated
    public static synchronized void addReceivedPacket(final Die fromDie, final DicePacket dp) {
        // The lookup uses the die as a HashMap key, so it finds the unit only if Die equality
        // matches the die given to connect. A packet for a die with no unit (never connected, or
        // already killed) is logged and dropped.
        final DieControlUnit dcu = diceControlUnits.get(fromDie);
        if (dcu == null) {
            SDKLog.wtf(TAG, "addReceivedPacket(...), DieControlUnit for die " + fromDie.getAddress() + " is null!");
        } else {
            SDKLog.d(TAG, "addReceivedPacket(...), added a packet from die " + fromDie.getAddress());
            dcu.addReceivedPacket(dp);
        }
    }

    /**
     * Sends a packet to die.
     *
     * @param packet Packet to be sent
     * @param die    to send packet to
     */
    @Deprecated
    public static void sendPacket(final DicePacket packet, final Die die) {
        // Only queues the packet on the die's control unit. If the die has no unit, because
        // connect was never called or kill removed it, the packet is dropped without any error.
        // getAddress runs first, so a null die throws NullPointerException.
        SDKLog.d(TAG, "sendPacket(...) will send packet to die " + die.getAddress());
        DieControlUnit dcu = diceControlUnits.get(die);
        if (dcu != null) {
            dcu.addPacketToSend(packet);
        }
    }

    /**
     * Gets bonded device set.
     *
     * @return Set of bonded devices
     */
    public static Set<Die> getBondedDice() {
        // Delegates to BluetoothManipulator. A bonded die is not necessarily connected or
        // authenticated here.
        return BluetoothManipulator.getBondedDice();
    }

    /**
     * A later registration under the same key replaces the earlier one, because HashMap.put
     * overwrites existing entries.
     */
    private static synchronized void addPacketReader(final Byte opcode, final DicePacketFactory<?> reader) {
        readers.put(opcode, reader);
    }

    private static synchronized void addDataReader(final int opcode, final DataPacketFactory<?> reader) {
        dataReaders.put(opcode, reader);
    }

    private static synchronized void addDataReaderLE(final UUID opcodeLE, final DataPacketFactory<?> reader) {
        dataReadersLE.put(opcodeLE, reader);
    }

    /**
     * For internal usage only.
     *
     * @return true if contains such reader
     */
    public static Boolean checkDataReaderLe(UUID uuidLE) {
        // Returns true only for the characteristic UUIDs registered in initiate. Before initiate
        // runs, every lookup returns false.
        return dataReadersLE.containsKey(uuidLE);
    }

    /**
     * For internal usage only.
     *
     * @param challenge_key The random number received in AuthChallengePacket from the die.
     * @return The correct response to the challenge given by the die.
     */
    @Deprecated
    public static synchronized AuthenticateKeyPacket generateAuthenticationResponsePacket(final int challenge_key) {
        SDKLog.d(TAG, "Authentication challenge response received");
        // Authentication.challenge_key combines the stored developer key with the challenge. Each
        // value of the returned array goes into the key packet at the next index, starting from 0,
        // so a result of n values fills key slots 0 to n-1. initiate must have run first so that a
        // developer key is stored.
        int[] response = Authentication.challenge_key(getDeveloperKey(), challenge_key);
        AuthenticateKeyPacket authpacket = new AuthenticateKeyPacket();
        int index = 0;
        for (int key : response) {
            authpacket.setKey(index++, key);
        }
        return authpacket;
    }

    private static int[] getDeveloperKey() {
        return developerKey;
    }

    /**
     * Disconnects all Dice from controller.
     */
    public static synchronized void disconnectAllDice() {
        // Authenticated dice are disconnected through disconnectDie, which ends with their
        // challenge answer. it.remove() only empties the copy.
        SDKLog.d(TAG, "disconnectAllDice() - called");
        // disconnect all authenticated
        final LinkedHashSet<Die> diceToDis = new LinkedHashSet<Die>(diceAuthenticated);
        // The loop walks a snapshot, so disconnect requests can be issued while the live set
        // changes.
        for (Iterator<Die> it = diceToDis.iterator(); it.hasNext(); ) {
            disconnectDie(it.next());
            it.remove();
        }
        // cancel all awaiting authentication
        final LinkedHashSet<Die> diceToDisConnectCopy = new LinkedHashSet<Die>(diceToConnect);
        // kill removes each die from diceToConnect, so this loop walks a copy. Iterating the live
        // set instead would make the next iterator step throw ConcurrentModificationException.
        for (Iterator<Die> it = diceToDisConnectCopy.iterator(); it.hasNext(); ) {
            final Die die = it.next();

            // Pending dice are torn down at once rather than asked for their challenge. Each is
            // then reported to connection listeners as failed with the message "Connection
            // canceled."
            kill(die);
            DiceControllerNotifier.notifyConnectionListenersConnectionFailed(die, new AuthenticationException("Connection canceled."));
            it.remove();
        }
        // Clearing after the loop guarantees the pending set is empty, so the following call stops
        // the authentication timer.
        diceToConnect.clear();
        disableAuthTimerConditionally();
    }

    /**
     * Disconnects selected die from controller.
     *
     * @param die Die to be disconnected
     */
    public static synchronized void disconnectDie(final Die die) {
        // A null die is logged and ignored. Otherwise the die is flagged and its challenge is read:
        // AuthenticateChallengePacket answers a flagged die by killing it and telling the
        // connection listeners it has been deauthenticated. kill() clears the flag at its end.
        if (die == null) {
            SDKLog.d(TAG, "disconnectDie(Die), tried to disconnect a null die..");
            return;
        }
        // The flag is set even when the die has no control unit; in that case nothing is sent and
        // only the flag changes.
        die.setKill(true);
        if (diceControlUnits.get(die) != null) {
            // The classic path queues the challenge read on the control unit. The LE path reads
            // the challenge characteristic of the authentication service directly through the
            // die's LE service.
            if (!BluetoothManipulator.BluetoothLECheck) {
                sendPacket(new ReadRequest(UUIDs.Challenge), die);
            } else {
                die.getBLeService().readPacketBLE(UUIDs.kCharacteristicChallenge, UUIDs.ServiceAuthUUID);
            }
        }
    }

    @Deprecated
    public static synchronized void kill(final Die die) {
        // getAddress is called while logging, so die must be non-null.
        SDKLog.d(TAG, "disconnectDie(Die), disconnecting die: " + die.getAddress());
        SDKLog.d(TAG, "disconnectDie(Die), is die " + die.getAddress() + " authenticated? " + diceAuthenticated.contains(die));
        // kill control unit as well
        final DieControlUnit dcu = diceControlUnits.get(die);
        // A die with no unit (never connected, or already killed) skips this step, so kill can
        // safely run more than once for the same die.
        if (dcu != null) {
            dcu.kill();
            // remove from diceControlUnits map.
            diceControlUnits.remove(die);
        }
        SDKLog.d(TAG, "disconnectDie(Die), DieControlUnit of: " + die.getAddress() + " has been killed.");

        if (!BluetoothManipulator.BluetoothLECheck) {
            sendPacket(new ReadRequest(UUIDs.Challenge), die);
        }

        // Removes the die from all three bookkeeping collections. Removing an absent entry does
        // nothing, which lets the failure, timeout and disconnect paths each call kill.
        diceAll.remove(die);
        diceAuthenticated.remove(die);
        diceToConnect.remove(die);
        // Checked again here because this die may have been the last pending one.
        disableAuthTimerConditionally();
        die.setKill(false);
    }

    /**
     * Tells DiceController to try to connect to die. Connection listeners are notified of
     * successful or unsuccessful authorization.
     *
     * @param die die to be connected
     */
    public static synchronized void connect(final Die die) {
        // A null die is ignored without any notification. An already authenticated die produces a
        // connection failure for listeners instead of a second connection.
        if (die != null) {
            if (! isDieAuthenticated(die)) {
                // The die is marked pending and the timer started before connectToDie, so the die
                // is already pending when the connector thread begins. If connectToDie throws
                // because no context is set, the die has already been added to diceToConnect and
                // diceAll.
                diceToConnect.add(die);
                enableAuthTimer();
                diceAll.add(die);
                connectToDie(die);
            } else {
                DiceControllerNotifier.notifyConnectionListenersConnectionFailed(die, new InvalidArgumentException("Die is already connected."));
            }
        }

    }

    /**
     * Classic: BOND_NONE gives TIMEOUT_NONBONDED (50000 ms), and any other bond state, including
     * bonding in progress, gives TIMEOUT_BONDED (25000 ms). LE ignores bond state and uses 35000
     * ms.
     */
    private static long chooseTimeoutForConnection(Die die) {
        if (!BluetoothManipulator.BluetoothLECheck) {
            return die.getDevice().getBondState() == BluetoothDevice.BOND_NONE ? TIMEOUT_NONBONDED : TIMEOUT_BONDED;
        } else {
            return 35000;
        }
    }

    /**
     * Checks whether specified die is authenticated.
     *
     * @param die selected die to check if authenticated
     * @return Authorization state of die
     */
    public static synchronized boolean isDieAuthenticated(final Die die) {
        // Checks membership through Die equality. Like every method that writes this set, it holds
        // the class lock.
        return diceAuthenticated.contains(die);
    }

    private static void connectToDie(final Die die) {
        // Checked before any state is created, so a missing context leaves no control unit behind.
        if (BluetoothManipulator.getContext() == null)
            throw new IllegalStateException("Object not properly initialised. Context is null.");

        SDKLog.d(TAG, "connectToDie(Die), connecting to die " + die.getAddress());

        // A new unit replaces any existing unit for the same die in the map.
        DieControlUnit dcu = new DieControlUnit(die);
        diceControlUnits.put(die, dcu);

        // The thread receives the frame reader table and reports its result back through
        // dieConnector's callback methods.
        final DieConnectorThread cdt = new DieConnectorThread(die, dieConnector, BluetoothManipulator.getContext(), readers);
        final long timeout = chooseTimeoutForConnection(die);

        // The one-shot timer gets the thread as its target and is attached to it. It is started
        // before the thread, so the countdown is already running when connecting begins.
        TimerOneShot st = new TimerOneShot(timeout, cdt);
        cdt.addSimpleTimer(st);

        st.start();
        cdt.start();
    }

    private static synchronized void authenticateToDie(final Die die) {
        SDKLog.d(TAG, "authenticateNew(Die), Sending authorization challenge request packet to die " + die.getAddress());

        final DieControlUnit dcu = diceControlUnits.get(die);
        // Runs from onDieConnected. The control unit created by connectToDie is started only here,
        // after the link has succeeded.
        if (dcu != null) {
            dcu.start();
            // Recording the time before the request starts the 30 s authentication window now.
            // From this moment checkAuthenticationPackets can time the die out.
            setAuthenticationPacketSentTime(die, System.currentTimeMillis());
            if (!BluetoothManipulator.BluetoothLECheck) {
                sendPacket(new ReadRequest(UUIDs.Challenge), die);
            } else {
                die.getBLeService().readPacketBLE(UUIDs.kCharacteristicChallenge, UUIDs.ServiceAuthUUID);
            }

        }
        else {
            // When there is no unit, for example after kill, no challenge is sent. The timer check
            // then stops the timer if no other die is pending.
            disableAuthTimerConditionally(); // just in case
        }
    }

    /**
     * Sets authentication packet sent time. If -1 is set as paramater, it is regarded as one which the value is already not necessary.
     *
     * @param die      to set time during authentication for
     * @param sendTime Sent time during authentication
     */
    @Deprecated
    public static void setAuthenticationPacketSentTime(final Die die, final long sendTime) {
        // Locks the map itself rather than the class, so it can be called from code that does not
        // hold the class lock. A value of -1 stops timeout checks for the die but keeps its entry.
        synchronized (diceAuthenticationPacketsSendTimes) {
            diceAuthenticationPacketsSendTimes.put(die, sendTime);
        }
    }

    private static boolean hasAuthenticationPacketTimedout(final Die die) {
        boolean timedOut = false;

        // Example: a request sent at 1000 ms gives 30000 elapsed at 31000 ms, which is not more
        // than the limit, so false; at 31001 ms it gives 30001 and returns true. A sent time of -1
        // or a missing entry always gives false.
        synchronized (diceAuthenticationPacketsSendTimes) {
            if (diceAuthenticationPacketsSendTimes.containsKey(die)) {
                final Long sentTime = diceAuthenticationPacketsSendTimes.get(die);
                long nowTime = System.currentTimeMillis();

                // sentTime is a Long, so it is unboxed for both comparisons.
                if (sentTime != -1 && nowTime - sentTime > timeoutForAuthentication) {
                    timedOut = true;
                }
            }
        }

        return timedOut;
    }

    /**
     * Removes die from timeout authentication packets.
     *
     * @param die to remove from timeout keeper
     */
    @Deprecated
    public static synchronized void removeFromTimeoutKeeper(final Die die) {
        // After removal the die cannot time out through this map until a new send time is
        // recorded.
        diceAuthenticationPacketsSendTimes.remove(die);
    }

    private static synchronized void checkAuthenticationPackets() {
        // Runs on the timer thread through DieAuthenticationPacketsKeeper. Only pending dice are
        // checked, and dice still in the connection stage have no send time yet, so they are
        // skipped.
        for (Iterator<Die> it = diceToConnect.iterator(); it.hasNext(); ) {
            final Die die = it.next();
            if (hasAuthenticationPacketTimedout(die)) {
                SDKLog.e(TAG, "Failed to authenticate die " + die.getAddress() + ", connection timed out..");
                // it.remove() must come first. markDieAsFailure and kill also remove the die from
                // diceToConnect; because the die is already gone, that removal leaves the set
                // unchanged behind the iterator. In the other order, the next it.next() would
                // throw ConcurrentModificationException.
                it.remove();
                // markDieAsFailure sets the send time to -1 and drops the die from diceAll before
                // kill tears down the control unit.
                markDieAsFailure(die);
                kill(die);
                DiceControllerNotifier.notifyConnectionListenersConnectionFailed(die, new AuthenticationException("Authentication procedure timed out."));
            }
        }

        // Stops the timer once no die is left pending.
        disableAuthTimerConditionally();
    }

    private static synchronized void enableAuthTimer() {
        // Creates at most one timer. While one exists, further connects share it, and the
        // arguments are passed to TimerPeriodic unchanged.
        if (authenticationPacketsTimer == null) {
            authenticationPacketsTimer = new TimerPeriodic(50, authenticationPacketsKeeper, 100);
            authenticationPacketsTimer.start();
        }
    }

    /**
     * Disables authentication timer conditionally, when there is no connection in progress.
     */
    @Deprecated
    public static synchronized void disableAuthTimerConditionally() {
        // Stops the timer only when no die is pending. Setting the field to null lets the next
        // enableAuthTimer start a fresh timer, and the isInterrupted check avoids interrupting the
        // same timer twice.
        boolean isNotConnectionInProgress = diceToConnect.isEmpty();
        if (authenticationPacketsTimer != null && !authenticationPacketsTimer.isInterrupted() && isNotConnectionInProgress) {
            authenticationPacketsTimer.interrupt();
            authenticationPacketsTimer = null;
        }
    }

    @Deprecated
    public static synchronized void markDieAsAuthenticated(final Die die) {
        // Removing and then re-adding with -1 leaves an entry that hasAuthenticationPacketTimedout
        // ignores.
        removeFromTimeoutKeeper(die);
        setAuthenticationPacketSentTime(die, -1);
        // A second call for the same die only logs; the set still holds one entry for it.
        if (!diceAuthenticated.contains(die)) {
            SDKLog.d(TAG, "markDieAsAuthenticated, adding die: " + die.getAddress());
            diceAuthenticated.add(die);
        } else {
            SDKLog.wtf(TAG, "markDieAsAuthenticated, die: " + die.getAddress() + " already authenticated! !");
        }
        // Leaving diceToConnect ends the timeout checks for this die and may stop the timer.
        diceToConnect.remove(die);
        disableAuthTimerConditionally();
    }

    @Deprecated
    public static synchronized void markDieAsFailure(final Die die) {
        // Unlike kill, this leaves the control unit and the authenticated set alone. Callers such
        // as checkAuthenticationPackets call kill afterwards to tear the die down.
        removeFromTimeoutKeeper(die);
        setAuthenticationPacketSentTime(die, -1);
        diceToConnect.remove(die);
        disableAuthTimerConditionally();
        diceAll.remove(die);
    }

    /**
     * Gets dice statistics, asynchronously.
     *
     * @param die Die from which we want to get statistics
     */
    public static void getDiceStatistics(final Die die) {
        // The answer arrives asynchronously as a DiceStatisiticsPacket, registered under opcode
        // UUIDs.DiceStats and KCharacteristicStats.
        if (!BluetoothManipulator.BluetoothLECheck) {
            sendPacket(new ReadRequest(UUIDs.DiceStats), die);
        } else {
            die.getBLeService().readPacketBLE(UUIDs.KCharacteristicStats, UUIDs.ServiceDataUUID);
        }
    }

    /**
     * Puts die to sleep.
     *
     * @param die Die to put to sleep.
     */
    public static void sleep(final Die die) {
        SDKLog.d(TAG, "doSleep(Die), adding die 'sleep' packet " + die.getAddress() + " to the queue");
        // The classic write carries only the opcode, while the LE write also names
        // ServiceConfigUUID. Every write method below follows this split and goes through
        // sendPacket, so a die without a control unit drops the request.
        if (!BluetoothManipulator.BluetoothLECheck) {
            sendPacket(new WriteRequest(UUIDs.Sleep, new SleepPacket()), die);
        } else {
            sendPacket(new WriteRequest(UUIDs.kCharacteristicSleep, UUIDs.ServiceConfigUUID, new SleepPacket()), die);
        }
    }

    /**
     * Reboots die.
     *
     * @param die Die to restart (reboot)
     */
    public static void Reboot(final Die die) {
        SDKLog.d(TAG, "doSleep(Die), adding die 'Reboot' packet " + die.getAddress() + " to the queue");
        // Both transports queue through sendPacket, so a die without a control unit drops this
        // request silently.
        if (!BluetoothManipulator.BluetoothLECheck) {
            sendPacket(new WriteRequest(UUIDs.Reboot, new SleepPacket()), die);
        } else {
            sendPacket(new WriteRequest(UUIDs.KCharacteristicReboot, UUIDs.ServiceConfigUUID, new SleepPacket()), die);
        }
    }

    /**
     * Restore all persistent storage values to all default values.
     *
     * @param die
     */
    public static void resetPStorage(final Die die) {
        // Wraps a restore-defaults record as an internal storage write (ISOpcodeWrite,
        // ISTypeResetStorage) inside StorageRequestPacketSelection. No local validation is done.
        if (!BluetoothManipulator.BluetoothLECheck) {
            sendPacket(new WriteRequest(UUIDs.PersistentStorage, new StorageRequestPacketSelection(new InternalStorageRequestPacket(ISConstants.ISOpcodeWrite, ISConstants.ISTypeResetStorage, new RestoreDefaultsISPacket()))), die);
        } else {
            sendPacket(new WriteRequest(UUIDs.kCharacteristicPersistentStorage, UUIDs.ServiceConfigUUID, new StorageRequestPacketSelection(new InternalStorageRequestPacket(ISConstants.ISOpcodeWrite, ISConstants.ISTypeResetStorage, new RestoreDefaultsISPacket()))), die);
        }
    }

    /**
     * Initiates persistent storage communication. Must be done before performing any other operation.
     *
     * @param die
     */
    public static void initializePStorageCommunication(final Die die) {
        // Requests record description 0 through a StorageRequestPacket. The handle checks in
        // readPStorageValue and writePStorageValue read die.valueDescriptions, and they can pass
        // only once that list holds entries.
        if (!BluetoothManipulator.BluetoothLECheck) {
            sendPacket(new WriteRequest(UUIDs.PersistentStorage, new StorageRequestPacketSelection(new StorageRequestPacket(3, new GetDescriptionPSPacket(0)))), die);
        } else {
            sendPacket(new WriteRequest(UUIDs.kCharacteristicPersistentStorage, UUIDs.ServiceConfigUUID, new StorageRequestPacketSelection(new StorageRequestPacket(3, new GetDescriptionPSPacket(0)))), die);
        }
    }

    /**
     * Asks die for value of it's persistent storage record.
     *
     * @param die
     * @param handle of a persistent storage record
     */
    public static void readPStorageValue(final Die die, final int handle) {
        // The bounds are 0 to size - 1 of die.valueDescriptions. For example, 4 descriptions allow
        // handles 0 to 3. With an empty list the upper bound is -1, so every handle fails and
        // listeners receive the range error.
        Exception e = checkParameter(handle, "handle", 0, die.valueDescriptions.size() - 1);
        if (e != null) {
            DiceControllerNotifier.notifyDiceResponseListenersPSFailedOperation(die, e);
            return;
        }
        // Reached only after the range check has passed, so get(handle) cannot go out of bounds.
        e = checkCondition(die.valueDescriptions.get(handle).isReadable(), "Record " + handle + " is not readable");
        if (e != null) {
            DiceControllerNotifier.notifyDiceResponseListenersPSFailedOperation(die, e);
            return;
        }

        if (!BluetoothManipulator.BluetoothLECheck) {
            // The read is itself sent as a WriteRequest carrying a GetValuePSPacket. Nothing is
            // returned here; the result arrives asynchronously.
            sendPacket(new WriteRequest(UUIDs.PersistentStorage, new StorageRequestPacketSelection(new StorageRequestPacket(5, new GetValuePSPacket(handle)))), die);
        } else {
            sendPacket(new WriteRequest(UUIDs.kCharacteristicPersistentStorage, UUIDs.ServiceConfigUUID, new StorageRequestPacketSelection(new StorageRequestPacket(5, new GetValuePSPacket(handle)))), die);
        }
    }

    /**
     * Sets die's persistent storage record to given integer value.
     *
     * @param die
     * @param handle that record will be set
     * @param value  that record will hold
     */
    public static void writePStorageValue(final Die die, final int handle, final int value) {
        // The checks run in order: range, writable, maximum, minimum. Each runs only if the
        // previous one passed, so only the first failure is reported. Example: a record with
        // maximum 100 and value 150 gives "Value exceeds upper limit - 100". A limit that
        // hasMaxValue or hasMinValue reports as absent is not enforced.
        Exception e = checkParameter(handle, "handle", 0, die.valueDescriptions.size() - 1);
        if (e == null) {
            e = checkCondition(die.valueDescriptions.get(handle).isWritable(), "Record " + handle + " is not writable");
        }
        if (e == null) {
            e = checkCondition(!die.valueDescriptions.get(handle).hasMaxValue() || die.valueDescriptions.get(handle).getMaxValue() >= value,
                    "Value exceeds upper limit - " + die.valueDescriptions.get(handle).getMaxValue());
        }
        if (e == null) {
            e = checkCondition(!die.valueDescriptions.get(handle).hasMinValue() || die.valueDescriptions.get(handle).getMinValue() <= value,
                    "Value exceeds lower limit - " + die.valueDescriptions.get(handle).getMinValue());
        }
        if (e != null) {
            DiceControllerNotifier.notifyDiceResponseListenersPSFailedOperation(die, e);
            return;
        }
        if (!BluetoothManipulator.BluetoothLECheck) {
            // The value is sent as an IntegerValue inside a SetValuePSPacket addressed by handle.
            sendPacket(new WriteRequest(UUIDs.PersistentStorage, new StorageRequestPacketSelection(new StorageRequestPacket(7, new SetValuePSPacket(handle, new IntegerValue(value))))), die);
        } else {
            sendPacket(new WriteRequest(UUIDs.kCharacteristicPersistentStorage, UUIDs.ServiceConfigUUID, new StorageRequestPacketSelection(new StorageRequestPacket(7, new SetValuePSPacket(handle, new IntegerValue(value))))), die);
        }
    }

    /**
     * Sets die's persistent storage record to given vector value.
     *
     * @param die
     * @param handle that record will be set
     * @param x      coordinate of value
     * @param y      coordinate of value
     * @param z      coordinate of value
     */
    public static void writePStorageValue(final Die die, final int handle, final int x, final int y, final int z) {
        // x, y and z are each held to the same record limits. All three upper checks run before
        // any lower check, so x = -5 with minimum 0 together with y = 200 with maximum 100 reports
        // the y upper-limit error.
        Exception e = checkParameter(handle, "handle", 0, die.valueDescriptions.size() - 1);
        if (e == null) {
            e = checkCondition(die.valueDescriptions.get(handle).isWritable(), "Record " + handle + " is not writable");
        }
        if (e == null) {
            e = checkCondition(!die.valueDescriptions.get(handle).hasMaxValue() || die.valueDescriptions.get(handle).getMaxValue() >= x,
                    "Value x exceeds upper limit - " + die.valueDescriptions.get(handle).getMaxValue());
        }
        if (e == null) {
            e = checkCondition(!die.valueDescriptions.get(handle).hasMaxValue() || die.valueDescriptions.get(handle).getMaxValue() >= y,
                    "Value y exceeds upper limit - " + die.valueDescriptions.get(handle).getMaxValue());
        }
        if (e == null) {
            e = checkCondition(!die.valueDescriptions.get(handle).hasMaxValue() || die.valueDescriptions.get(handle).getMaxValue() >= z,
                    "Value z exceeds upper limit - " + die.valueDescriptions.get(handle).getMaxValue());
        }
        if (e == null) {
            e = checkCondition(!die.valueDescriptions.get(handle).hasMinValue() || die.valueDescriptions.get(handle).getMinValue() <= x,
                    "Value x exceeds lower limit - " + die.valueDescriptions.get(handle).getMinValue());
        }
        if (e == null) {
            e = checkCondition(!die.valueDescriptions.get(handle).hasMinValue() || die.valueDescriptions.get(handle).getMinValue() <= y,
                    "Value y exceeds lower limit - " + die.valueDescriptions.get(handle).getMinValue());
        }
        if (e == null) {
            e = checkCondition(!die.valueDescriptions.get(handle).hasMinValue() || die.valueDescriptions.get(handle).getMinValue() <= z,
                    "Value z exceeds lower limit - " + die.valueDescriptions.get(handle).getMinValue());
        }
        if (e != null) {
            DiceControllerNotifier.notifyDiceResponseListenersPSFailedOperation(die, e);
            return;
        }
        if (!BluetoothManipulator.BluetoothLECheck) {
            sendPacket(new WriteRequest(UUIDs.PersistentStorage, new StorageRequestPacketSelection(new StorageRequestPacket(7, new SetValuePSPacket(handle, new Vector3Value(new Vector3(x, y, z)))))), die);
        } else {
            sendPacket(new WriteRequest(UUIDs.kCharacteristicPersistentStorage, UUIDs.ServiceConfigUUID, new StorageRequestPacketSelection(new StorageRequestPacket(7, new SetValuePSPacket(handle, new Vector3Value(new Vector3(x, y, z)))))), die);
        }
    }

    /**
     * Sets die's persistent storage record to given value.
     *
     * @param die
     * @param handle that record will be set
     * @param value  that record will hold
     */
    public static void writePStorageValue(final Die die, final int handle, final String value) {
        // Only range, writability and non-null are checked here; strings get no min or max check.
        Exception e = checkParameter(handle, "handle", 0, die.valueDescriptions.size() - 1);
        if (e == null) {
            e = checkCondition(die.valueDescriptions.get(handle).isWritable(), "Record " + handle + " is not writable");
        }
        if (e == null) {
            e = checkCondition(value != null, "Value cannot be null");
        }
        if (e != null) {
            DiceControllerNotifier.notifyDiceResponseListenersPSFailedOperation(die, e);
            return;
        }
        // The string is wrapped in a String32Value inside the SetValuePSPacket.
        if (!BluetoothManipulator.BluetoothLECheck) {
            sendPacket(new WriteRequest(UUIDs.PersistentStorage, new StorageRequestPacketSelection(new StorageRequestPacket(7, new SetValuePSPacket(handle, new String32Value(value))))), die);
        } else {
            sendPacket(new WriteRequest(UUIDs.kCharacteristicPersistentStorage, UUIDs.ServiceConfigUUID, new StorageRequestPacketSelection(new StorageRequestPacket(7, new SetValuePSPacket(handle, new String32Value(value))))), die);
        }
    }

    /**
     * Puts the die into the given mode, either normal or one without roll animations.
     *
     * @param die  Die to put into mode
     * @param mode Mode into which to put die
     */
    public static void setMode(final Die die, Constants.DieMode mode) {
        // getAddress runs in the log before any check, so die must be non-null.
        SDKLog.d(TAG, "doSetMode(Die), adding die 'setmode' packet " + die.getAddress() + " to the queue");

        // A null mode fails this check, so mode.index() below is never reached with null. Errors
        // go to the set-mode listener, not the storage one.
        Exception e = checkCondition(mode == Constants.DieMode.DIE_MODE_NO_ROLL_ANIMATIONS || mode == Constants.DieMode.DIE_MODE_NORMAL, "Invalid mode");

        if (e != null) {
            DiceControllerNotifier.notifyDiceResponseListenersSetMode(die, e);
            return;
        }
        if (!BluetoothManipulator.BluetoothLECheck) {
            sendPacket(new WriteRequest(UUIDs.SetMode, new ModeConfigurationPacket(mode.index())), die);
        } else {
            sendPacket(new WriteRequest(UUIDs.kCharacteristicSetMode, UUIDs.ServiceConfigUUID, new ModeConfigurationPacket(mode.index())), die);
        }
    }

    /**
     * Reads the current battery state and subscribes to its changes.
     *
     * @param die
     */

    public static void subscribeBatteryState(final Die die) {
        SDKLog.d(TAG, "unsubscribeToBatteryRawEvents(Die), adding die 'BatteryEvents RAW events' packet " + die.getAddress() + " to the queue");
        // Reads once and then enables notifications, so the current state arrives without waiting
        // for a change. On the classic queue the read is added first, so it precedes the
        // subscribe. On LE both calls go directly to the LE service under ServiceConfigUUID
        // instead of through sendPacket.
        if (!BluetoothManipulator.BluetoothLECheck) {
            sendPacket(new ReadRequest(UUIDs.BatteryState), die);
            sendPacket(new NotifyRequest(UUIDs.BatteryState, true), die);
        } else {
            die.getBLeService().readPacketBLE(UUIDs.kCharacteristicBattery, UUIDs.ServiceConfigUUID);
            die.getBLeService().setNotificationBLE(UUIDs.kCharacteristicBattery, UUIDs.ServiceConfigUUID, true);
        }
    }

    /**
     * Unsubscribes from battery state changes.
     *
     * @param die
     */
    public static void unsubscribeBatteryState(final Die die) {
        SDKLog.d(TAG, "unsubscribeToBatteryRawEvents(Die), adding die 'unsubscribe RAW BatteryEvents' packet " + die.getAddress() + " to the queue");
        // Only notifications are turned off; no read is sent.
        if (!BluetoothManipulator.BluetoothLECheck) {
            sendPacket(new NotifyRequest(UUIDs.BatteryState, false), die);
        } else {
            die.getBLeService().setNotificationBLE(UUIDs.kCharacteristicBattery, UUIDs.ServiceConfigUUID, false);
        }
    }

    /**
     * Reads the current face and subscribes to FaceChange packets.
     *
     * @param die
     */
    public static void subscribeFaceReadouts(final Die die) {
        SDKLog.d(TAG, "subscribeFaceChange(Die), adding die 'face change events' packet " + die.getAddress() + " to the queue");
        // Uses the same read-then-subscribe pattern as the battery, but the LE characteristic is
        // addressed under ServiceDataUUID.
        if (!BluetoothManipulator.BluetoothLECheck) {
            sendPacket(new ReadRequest(UUIDs.FaceChanged), die);
            sendPacket(new NotifyRequest(UUIDs.FaceChanged, true), die);
        } else {
            die.getBLeService().readPacketBLE(UUIDs.KCharacteristicFaceChanged, UUIDs.ServiceDataUUID);
            die.getBLeService().setNotificationBLE(UUIDs.KCharacteristicFaceChanged, UUIDs.ServiceDataUUID, true);
        }
    }

    /**
     * Unsubscribing from FaceChange packets.
     *
     * @param die
     */
    public static void unsubscribeFaceReadouts(final Die die) {
        SDKLog.d(TAG, "unsubscribeFaceChange(Die), adding die 'face change events' packet " + die.getAddress() + " to the queue");
        if (!BluetoothManipulator.BluetoothLECheck) {
            sendPacket(new NotifyRequest(UUIDs.FaceChanged, false), die);
        } else {
            die.getBLeService().setNotificationBLE(UUIDs.KCharacteristicFaceChanged, UUIDs.ServiceDataUUID, false);
        }
    }

    /**
     * Subscribing to tap events.
     *
     * @param die
     */
    public static void subscribeTapReadouts(final Die die) {
        SDKLog.d(TAG, "subscribeTaps(Die), adding die 'tap events' packet " + die.getAddress() + " to the queue");
        // Subscribes without an initial read, so no tap packet arrives until the die reports one.
        if (!BluetoothManipulator.BluetoothLECheck) {
            sendPacket(new NotifyRequest(UUIDs.Tap, true), die);
        } else {
            die.getBLeService().setNotificationBLE(UUIDs.KCharacteristicTap, UUIDs.ServiceDataUUID, true);
        }
    }

    /**
     * Unsubscribing from tap events.
     *
     * @param die
     */
    public static void unsubscribeTapReadouts(final Die die) {
        SDKLog.d(TAG, "unsubscribeTaps(Die), adding die 'tap events' packet " + die.getAddress() + " to the queue");
        if (!BluetoothManipulator.BluetoothLECheck) {
            sendPacket(new NotifyRequest(UUIDs.Tap, false), die);
        } else {
            die.getBLeService().setNotificationBLE(UUIDs.KCharacteristicTap, UUIDs.ServiceDataUUID, false);
        }
    }

    /**
     * Subscribing to magnetometer readouts.
     *
     * @param die  with which subscription is being made.
     * @param freq frequency in range [1,30]
     * @param type filter type bit mask
     */
    public static void subscribeMagnetometerReadouts(final Die die, final int freq, final int type) {
        // freq must be 1 to 30, and type must set bit 0 or bit 1: type 3 passes, while type 4
        // fails with "Invalid filter type". A failure is reported as a DATA_SOURCE_MAGNETOMETER
        // config update carrying the exception, and nothing is sent.
        Exception e = checkParameter(freq, "freq", 1, 30);
        if (e == null) {
            e = checkCondition(((type & 1) != 0) || ((type & 2) != 0), "Invalid filter type");
        }
        if (e != null) {
            DiceControllerNotifier.notifyDiceResponseListenersEventConfigUpdated(die, Constants.DataSource.DATA_SOURCE_MAGNETOMETER, e);
            return;
        }
        if (!BluetoothManipulator.BluetoothLECheck) {
            // Subscribing writes a configuration packet (SensorMagnetometerConfig). Unsubscribing
            // instead turns off notifications on the data opcode SensorMagnetometer.
            sendPacket(new WriteRequest(UUIDs.SensorMagnetometerConfig, new MagnetometerConfigurationPacket(freq, type)), die);
        } else {
            sendPacket(new WriteRequest(UUIDs.kCharacteristicMagnetometerConfig, UUIDs.ServiceConfigUUID, new MagnetometerConfigurationPacket(freq, type)), die);
        }
    }

    /**
     * Subscribing to magnetometer readouts with default frequency and filter.
     *
     * @param die with which subscription is being made.
     */
    public static void subscribeMagnetometerReadouts(final Die die) {
        // The defaults are freq 10 and filter type 1, which sets only bit 0.
        subscribeMagnetometerReadouts(die, 10, 1);
    }

    /**
     * Unsubscribing from Magnetometer readouts.
     *
     * @param die
     */
    public static void unsubscribeMagnetometerReadouts(final Die die) {
        SDKLog.d(TAG, "unsubscribeFromMagnetometerEvents(Die), adding die 'unsubscribe magnetometer' packet " + die.getAddress() + " to the queue");
        if (!BluetoothManipulator.BluetoothLECheck) {
            sendPacket(new NotifyRequest(UUIDs.SensorMagnetometer, false), die);
        } else {
            die.getBLeService().setNotificationBLE(UUIDs.KCharacteristicMagnetometer, UUIDs.ServiceDataUUID, false);
        }
    }

    /**
     * Subscribing to proximity sensor readouts.
     *
     * @param die  with which subscription is being made
     * @param freq Frequency of packets
     */
    public static void subscribeProximityReadouts(final Die die, final int freq) {
        // freq must be from 1 to 10 inclusive. Subscribing writes configuration
        // SensorProximityConfig, while unsubscribing disables notifications on SensorProximity.
        Exception e = checkParameter(freq, "freq", 1, 10);
        // Errors are reported under DATA_SOURCE_CAPACITIVE, and nothing is sent.
        if (e != null) {
            DiceControllerNotifier.notifyDiceResponseListenersEventConfigUpdated(die, Constants.DataSource.DATA_SOURCE_CAPACITIVE, e);
            return;
        }
        if (!BluetoothManipulator.BluetoothLECheck) {
            sendPacket(new WriteRequest(UUIDs.SensorProximityConfig, new ProximityConfigurationPacket(freq)), die);
        } else {
            sendPacket(new WriteRequest(UUIDs.kCharacteristicProximityConfig, UUIDs.ServiceConfigUUID, new ProximityConfigurationPacket(freq)), die);
        }
    }

    /**
     * Subscribing to proximity sensor readouts.
     *
     * @param die with which subscription is being made
     */
    public static void subscribeProximityReadouts(final Die die) {
        // The default freq is 5, within the allowed 1 to 10.
        subscribeProximityReadouts(die, 5);
    }

    /**
     * Unsubscribing to Proximity sensor.
     *
     * @param die
     */
    public static void unsubscribeProximityReadouts(final Die die) {
        SDKLog.d(TAG, "unsubscribeFromCapacitiveRawEvents(Die), adding die 'unsubscribe CapacitiveRaw' packet " + die.getAddress() + " to the queue");
        if (!BluetoothManipulator.BluetoothLECheck) {
            sendPacket(new NotifyRequest(UUIDs.SensorProximity, false), die);
        } else {
            die.getBLeService().setNotificationBLE(UUIDs.KCharacteristicProximity, UUIDs.ServiceDataUUID, false);
        }
    }

    /**
     * Reads the current touch state and subscribes to touch packets.
     *
     * @param die
     */
    public static void subscribeTouchReadouts(final Die die) {
        SDKLog.d(TAG, "subscribeToCapacitiveEvents(Die), adding die 'Capacitive events' packet " + die.getAddress() + " to the queue");
        // Reads the current state and then subscribes on SensorProximityTouch, an opcode separate
        // from the proximity readouts configured by subscribeProximityReadouts.
        if (!BluetoothManipulator.BluetoothLECheck) {
            sendPacket(new ReadRequest(UUIDs.SensorProximityTouch), die);
            sendPacket(new NotifyRequest(UUIDs.SensorProximityTouch, true), die);
        } else {
            die.getBLeService().readPacketBLE(UUIDs.KCharacteristicTouch, UUIDs.ServiceDataUUID);
            die.getBLeService().setNotificationBLE(UUIDs.KCharacteristicTouch, UUIDs.ServiceDataUUID, true);
        }
    }

    /**
     * Unsubscribing from touch packets.
     *
     * @param die
     */
    public static void unsubscribeTouchReadouts(final Die die) {
        SDKLog.d(TAG, "unsubscribeFromCapacitiveEvents(Die), adding die 'unsubscribe Capacitive' packet " + die.getAddress() + " to the queue");
        if (!BluetoothManipulator.BluetoothLECheck) {
            sendPacket(new NotifyRequest(UUIDs.SensorProximityTouch, false), die);
        } else {
            die.getBLeService().setNotificationBLE(UUIDs.KCharacteristicTouch, UUIDs.ServiceDataUUID, false);
        }
    }

    /**
     * Subscribing to raw LED packets.
     *
     * @param die
     */
    public static void subscribeLedState(final Die die) {
        SDKLog.d(TAG, "subscribeToLedEvents(Die), subscribing to 'led animation events' from die " + die.getAddress());
        // Subscribes only; the current LED state is not read first.
        if (!BluetoothManipulator.BluetoothLECheck) {
            sendPacket(new NotifyRequest(UUIDs.Led, true), die);
        } else {
            die.getBLeService().setNotificationBLE(UUIDs.KCharacteristicLed, UUIDs.ServiceDataUUID, true);
        }
    }

    /**
     * Unsubscribes from receiving raw led packets.
     *
     * @param die
     */
    public static void unsubscribeLedState(final Die die) {
        SDKLog.d(TAG, "unsubscribeFromLedEvents(Die), unsubscribing from 'led animation events' from die " + die.getAddress());
        if (!BluetoothManipulator.BluetoothLECheck) {
            sendPacket(new NotifyRequest(UUIDs.Led, false), die);
        } else {
            die.getBLeService().setNotificationBLE(UUIDs.KCharacteristicLed, UUIDs.ServiceDataUUID, false);
        }
    }

    /**
     * Reads the current power mode and subscribes to power mode changes.
     *
     * @param die
     */
    public static void subscribePowerMode(final Die die) {
        SDKLog.d(TAG, "subscribeToPowerMode(Die), subscribing to 'Power Mode events' from die " + die.getAddress());
        // Reads then subscribes. On LE the characteristic is addressed under ServiceConfigUUID,
        // like the battery.
        if (!BluetoothManipulator.BluetoothLECheck) {
            sendPacket(new ReadRequest(UUIDs.PowerMode), die);
            sendPacket(new NotifyRequest(UUIDs.PowerMode, true), die);
        } else {
            die.getBLeService().readPacketBLE(UUIDs.kCharacteristicPowerMode, UUIDs.ServiceConfigUUID);
            die.getBLeService().setNotificationBLE(UUIDs.kCharacteristicPowerMode, UUIDs.ServiceConfigUUID, true);
        }
    }

    /**
     * Unsubscribe from receiving packets that are associated with Power Mode events.
     * @param die
     */
    public static void unsubscribePowerMode(final Die die) {
        if (!BluetoothManipulator.BluetoothLECheck) {
            sendPacket(new NotifyRequest(UUIDs.PowerMode, false), die);
        } else {
            die.getBLeService().setNotificationBLE(UUIDs.kCharacteristicPowerMode, UUIDs.ServiceConfigUUID, false);
        }
    }

    /**
     * Subscribing to Orientation Readouts.
     *
     * @param die
     * @param freq Frequency of receiving orientation packets.
     */
    public static void subscribeOrientationReadouts(final Die die, final int freq) {
        // freq must be 1 to 20. Unlike the magnetometer and accelerometer, there is no filter type
        // to check.
        Exception e = checkParameter(freq, "freq", 1, 20);
        if (e != null) {
            DiceControllerNotifier.notifyDiceResponseListenersEventConfigUpdated(die, Constants.DataSource.DATA_SOURCE_ORIENTATION, e);
            return;
        }
        SDKLog.d(TAG, "subscribeToOrienationReadouts(Die), subscribing to 'Orientation Readouts events' from die " + die.getAddress());
        if (!BluetoothManipulator.BluetoothLECheck) {
            sendPacket(new WriteRequest(UUIDs.SensorOrientationConfig, new OrientationConfigurationPacket(freq)), die);
        } else {
            sendPacket(new WriteRequest(UUIDs.kCharacteristicOrientationConfig, UUIDs.ServiceConfigUUID, new OrientationConfigurationPacket(freq)), die);
        }
    }

    /**
     * Subscribing to Orientation Readouts with default frequency.
     *
     * @param die
     */
    public static void subscribeOrientationReadouts(final Die die) {
        // The default freq is 10.
        subscribeOrientationReadouts(die, 10);
    }

    /**
     * Unsubscribing from Orientation readouts.
     *
     * @param die
     */
    public static void unsubscribeOrientationReadouts(final Die die) {
        if (!BluetoothManipulator.BluetoothLECheck) {
            sendPacket(new NotifyRequest(UUIDs.SensorOrientation, false), die);
        } else {
            die.getBLeService().setNotificationBLE(UUIDs.KCharacteristicOrientation, UUIDs.ServiceDataUUID, false);
        }
    }

    /**
     * Subscribe to Temperature readouts.
     * After calling this method, one packet, about temperature immediately, and also over time
     * (after each temperature change).
     *
     * @param die
     */
    public static void subscribeTemperatureReadouts(final Die die) {
        SDKLog.d(TAG, "subscribeToTemperatureReadouts(Die), subscribing to 'Temperature Readouts events' from die " + die.getAddress());
        // Reads then subscribes, so the current temperature arrives first.
        if (!BluetoothManipulator.BluetoothLECheck) {
            sendPacket(new ReadRequest(UUIDs.SensorThermometer), die);
            sendPacket(new NotifyRequest(UUIDs.SensorThermometer, true), die);
        } else {
            die.getBLeService().readPacketBLE(UUIDs.KCharacteristicThermometer, UUIDs.ServiceDataUUID);
            die.getBLeService().setNotificationBLE(UUIDs.KCharacteristicThermometer, UUIDs.ServiceDataUUID, true);
        }
    }

    /**
     * Unsubscribe to Temperature readouts.
     *
     * @param die
     */
    public static void unsubscribeTemperatureReadouts(final Die die) {
        if (!BluetoothManipulator.BluetoothLECheck) {
            sendPacket(new NotifyRequest(UUIDs.SensorThermometer, false), die);
        } else {
            die.getBLeService().setNotificationBLE(UUIDs.KCharacteristicThermometer, UUIDs.ServiceDataUUID, false);
        }
    }

    /**
     * Subscribes to accelerometer readouts with default frequency and filter.
     *
     * @param die
     */
    public static void subscribeAccelerometerReadouts(final Die die) {
        // The defaults are freq 10 and filter type 1, which sets only bit 0.
        subscribeAccelerometerReadouts(die, 10, 1);
    }

    /**
     * Subscribes to Accelerometer readouts.
     *
     * @param die
     * @param freq Frequency of receiving response packets in range: [1,60]Hz
     * @param type filter type bit mask
     */
    public static void subscribeAccelerometerReadouts(final Die die, final int freq, final int type) {
        // freq must be 1 to 60, and type must set at least one of bits 0, 1 and 2: type 5 passes,
        // while type 8 fails. Errors are reported under DATA_SOURCE_ACCELEROMETER.
        Exception e = checkParameter(freq, "freq", 1, 60);
        if (e == null) {
            e = checkCondition((type & 1) != 0 || (type & 2) != 0 || (type & 4) != 0,
                    "Invalid filter type");
        }
        if (e != null) {
            DiceControllerNotifier.notifyDiceResponseListenersEventConfigUpdated(die, Constants.DataSource.DATA_SOURCE_ACCELEROMETER, e);
            return;
        }
        SDKLog.d(TAG, "subscribeToAccelerometerEvents(Die), subscribing to 'Accelerometer readouts events' from die " + die.getAddress());
        if (!BluetoothManipulator.BluetoothLECheck) {
            sendPacket(new WriteRequest(UUIDs.SensorAccelerometerConfig, new AccelerometerConfigurationPacket(freq, type)), die);
        } else {
            sendPacket(new WriteRequest(UUIDs.kCharacteristicAccelerometerConfig, UUIDs.ServiceConfigUUID, new AccelerometerConfigurationPacket(freq, type)), die);
        }
    }

    /**
     * Unsubscribing from accelerometer readouts.
     *
     * @param die
     */
    public static void unsubscribeAccelerometerReadouts(final Die die) {
        SDKLog.d(TAG, "unsubscribeFromAccelerometerEvents(Die), adding die 'accelerometer readout' packet " + die.getAddress() + " to the queue");
        if (!BluetoothManipulator.BluetoothLECheck) {
            sendPacket(new NotifyRequest(UUIDs.SensorAccelerometer, false), die);
        } else {
            die.getBLeService().setNotificationBLE(UUIDs.KCharacteristicAccelerometer, UUIDs.ServiceDataUUID, false);
        }
    }

    /**
     * Subscribe to Roll packets.
     *
     * @param die
     */
    public static void subscribeRolls(final Die die) {
        SDKLog.d(TAG, "subscribeToRollEvents(Die), adding die 'roll' packet " + die.getAddress() + " to the queue");
        // Subscribes without an initial read.
        if (!BluetoothManipulator.BluetoothLECheck) {
            sendPacket(new NotifyRequest(UUIDs.RollStatus, true), die);
        } else {
            die.getBLeService().setNotificationBLE(UUIDs.KCharacteristicRollStatus, UUIDs.ServiceDataUUID, true);
        }
    }

    /**
     * Unsubscribe from Roll packets.
     *
     * @param die
     */
    public static void unsubscribeRolls(final Die die) {
        SDKLog.d(TAG, "unsubscribeFromRollEvents(Die), adding die 'unsubscribe roll' packet " + die.getAddress() + " to the queue");
        if (!BluetoothManipulator.BluetoothLECheck) {
            sendPacket(new NotifyRequest(UUIDs.RollStatus, false), die);
        } else {
            die.getBLeService().setNotificationBLE(UUIDs.KCharacteristicRollStatus, UUIDs.ServiceDataUUID, false);
        }
    }

    /**
     * Runs blinking animation with given parameters.
     *
     * @param die
     * @param ledMask    defines which leds to turn on
     * @param priority   of this animation (for stack operations)
     * @param r          byte (0-255) defining red value of timeKeyframes
     * @param g          byte (0-255) defining green value of timeKeyframes
     * @param b          byte (0-255) defining blue value of timeKeyframes
     * @param ledOnPeriod    how long led will be on in ms
     * @param ledCyclePeriod how long led cycle will be (on/off) in ms
     * @param blinkNumber    how many times animation will repeat
     */
    public static void runBlinkAnimation(final Die die, final int ledMask, final int priority, final int r, final int g, final int b, final int ledOnPeriod, final int ledCyclePeriod, final int blinkNumber) {
        // Without a frame rate, durations cannot be converted to frames, so a null getAnimFps
        // fails the call early with a DieException before the other checks run.
        Exception e = (die.getAnimFps() == null) ? new DieException("Die is not yet fully initialized") : null;
        if (e == null) {
            e = checkParameter(priority, "priority", 0, 255);
        }
        if (e == null) {
            e = checkParameter(r, "r", 0, 255);
        }
        if (e == null) {
            e = checkParameter(g, "g", 0, 255);
        }
        if (e == null) {
            e = checkParameter(b, "b", 0, 255);
        }
        if (e == null) {
            // Periods are limited to 0 to 65535 ms, and priority, colour components and blink
            // count to 0 to 255.
            e = checkParameter(ledOnPeriod, "ledOnPeriod", 0, 65535);
        }
        if (e == null) {
            e = checkParameter(ledCyclePeriod, "ledCyclePeriod", 0, 65535);
        }
        if (e == null) {
            e = checkParameter(blinkNumber, "blinkNumber", 0, 255);
        }
        if (e != null) {
            DiceControllerNotifier.notifyDiceResponseListenersLedAnimationStatus(die, e);
            return;
        }
        // Example: at 30 fps, ledOnPeriod 500 and ledCyclePeriod 1000 give an on keyframe of 30 *
        // 500 / 1000 = 15 frames and an off keyframe of (1000 - 500) * 30 / 1000 = 15 frames.
        // Integer division truncates, so ledOnPeriod 20 at 30 fps becomes 0 frames.
        SDKLog.d(TAG, "runBlinkAnimation(...), adding die 'runBlinkAnimation' packet " + die.getAddress() + " to the queue");
        // keyframe durations are converted from ms to animation frames
        final NLedAnimationPacket p = new NLedAnimationPacket(
                new NLedAnimation(
                        87174, priority, blinkNumber,
                        new NLedSequence[]{
                                new NLedSequence(ledMask, new NLedKeyframe[]{
                                        new NLedKeyframe(1, r, g, b, (die.getAnimFps() * ledOnPeriod) / 1000),
                                        new NLedKeyframe(2, 0, 0, 0, ((ledCyclePeriod - ledOnPeriod) * die.getAnimFps()) / 1000)
                                })
                        }));
        if (!BluetoothManipulator.BluetoothLECheck) {
            sendPacket(new WriteRequest(UUIDs.Led, p), die);
        } else {
            sendPacket(new WriteRequest(UUIDs.KCharacteristicLed, UUIDs.ServiceDataUUID, p), die);
        }
        // Reached only when every check passed, so e is null here, and listeners receive null as
        // the sign that validation succeeded.
        DiceControllerNotifier.notifyDiceResponseListenersLedAnimationStatus(die, e);
    }

    /**
     * Runs fade in and out animation and does it once.
     *
     * @param die
     * @param ledMask      defines which led to turn on
     * @param priority     of this animation
     * @param r            byte (0-255) defining red value of timeKeyframes
     * @param g            byte (0-255) defining green value of timeKeyframes
     * @param b            byte (0-255) defining blue value of timeKeyframes
     * @param fadeInOutTime time for fading in and out (fade in and fade out will be the same, only at different time)
     * @param pauseTime     time for pause (die is on)
     * @see DiceController#runFadeAnimation(Die, int, int, int, int, int, int, int, int) extended version of runFadeAnimation (can define number of repetitions).
     */
    public static void runFadeAnimation(final Die die, final int ledMask, final int priority, final int r, final int g, final int b, final int fadeInOutTime, final int pauseTime) {
        // Delegates with a repetition count of 1.
        runFadeAnimation(die, ledMask, priority, r, g, b, fadeInOutTime, pauseTime, 1);
    }

    /**
     * Extended version of previous runFadeAnimation.
     * Runs fade in and out for given time (in miliseconds) and number of repetitions.
     *
     * @see DiceController#runFadeAnimation(Die, int, int, int, int, int, int, int) basic version of a fade-in/out animation.
     */
    public static void runFadeAnimation(final Die die, final int ledMask, final int priority, final int r, final int g, final int b, final int fadeInOutTime, final int pauseTime, final int repetitionNumber) {
        Exception e = (die.getAnimFps() == null) ? new DieException("Die is not yet fully initialized") : null;
        if (e == null) {
            e = checkParameter(priority, "priority", 0, 255);
        }
        if (e == null) {
            e = checkParameter(r, "r", 0, 255);
        }
        if (e == null) {
            e = checkParameter(g, "g", 0, 255);
        }
        if (e == null) {
            e = checkParameter(b, "b", 0, 255);
        }
        if (e == null) {
            e = checkParameter(fadeInOutTime, "fadeInOutTime", 0, 65535);
        }
        if (e == null) {
            e = checkParameter(pauseTime, "pauseTime", 0, 65535);
        }
        if (e == null) {
            e = checkParameter(repetitionNumber, "repetitionNumber", 0, 255);
        }
        if (e != null) {
            DiceControllerNotifier.notifyDiceResponseListenersLedAnimationStatus(die, e);
            return;
        }
        SDKLog.d(TAG, "runFadeAnimation(...), adding die 'runFadeAnimation' packet " + die.getAddress() + " to the queue");
        // Three keyframes on ledMask: colour r,g,b for fadeInOutTime, the same colour held for
        // pauseTime, then black for fadeInOutTime. Example at 30 fps with fadeInOutTime 500 and
        // pauseTime 1000: 15, 30 and 15 frames, so 60 frames or two seconds per repetition.
        final NLedAnimationPacket p = new NLedAnimationPacket(
                new NLedAnimation(
                        7403, priority, repetitionNumber,
                        new NLedSequence[]{
                                new NLedSequence(ledMask, new NLedKeyframe[]{
                                        new NLedKeyframe(5, r, g, b, (die.getAnimFps() * fadeInOutTime) / 1000),
                                        new NLedKeyframe(0, r, g, b, (die.getAnimFps() * pauseTime) / 1000),
                                        new NLedKeyframe(6, 0, 0, 0, (die.getAnimFps() * fadeInOutTime) / 1000)
                                })
                        }));
        if (!BluetoothManipulator.BluetoothLECheck) {
            sendPacket(new WriteRequest(UUIDs.Led, p), die);
        } else {
            sendPacket(new WriteRequest(UUIDs.KCharacteristicLed, UUIDs.ServiceDataUUID, p), die);
        }
        DiceControllerNotifier.notifyDiceResponseListenersLedAnimationStatus(die, e);
    }

    /**
     * Plays one of hardcoded, standard internal animations.
     *
     * @param die
     * @param ledMask   a bit mask of leds (first led as 1, second 2)
     * @param priority  of this animation
     * @param animation clear or roll_ok or roll_failed
     */
    public static void runStandardAnimation(final Die die, final int ledMask, final int priority, final Constants.LedAnimationType animation) {
        // No frame rate is needed here: the keyframe durations below are fixed numbers passed as
        // they stand, so this method works whether or not getAnimFps is set.
        Exception e = checkParameter(priority, "priority", 0, 255);
        if (e != null) {
            DiceControllerNotifier.notifyDiceResponseListenersLedAnimationStatus(die, e);
            return;
        }
        // A null animation fails this check.
        e = checkCondition((animation == Constants.LedAnimationType.ANIMATION_CLEAR) || (animation == Constants.LedAnimationType.ANIMATION_ROLL_OK) || (animation == Constants.LedAnimationType.ANIMATION_ROLL_FAILED), "Invalid animation number");
        if (e != null) {
            DiceControllerNotifier.notifyDiceResponseListenersLedAnimationStatus(die, e);
            return;
        }
        SDKLog.d(TAG, "runStandardAnimation(...), adding die 'runStandardAnimation' packet " + die.getAddress() + " to the queue");
        NLedAnimationPacket p;
        // ROLL_OK is full green with keyframe durations 10, 230 and 10. ROLL_FAILED is full red
        // with 10, 200 and 10. CLEAR is a single black keyframe of duration 1. Each is sent with a
        // count of 1.
        if (animation == Constants.LedAnimationType.ANIMATION_ROLL_OK) {
            p = new NLedAnimationPacket(
                    new NLedAnimation(
                            707704, priority, 1,
                            new NLedSequence[]{
                                    new NLedSequence(ledMask, new NLedKeyframe[]{
                                            new NLedKeyframe(5, 0, 255, 0, 10),
                                            new NLedKeyframe(0, 0, 255, 0, 230),
                                            new NLedKeyframe(6, 0, 0, 0, 10)
                                    })
                            }));
        } else if (animation == Constants.LedAnimationType.ANIMATION_ROLL_FAILED) {
            p = new NLedAnimationPacket(
                    new NLedAnimation(
                            70777417, priority, 1,
                            new NLedSequence[]{
                                    new NLedSequence(ledMask, new NLedKeyframe[]{
                                            new NLedKeyframe(5, 255, 0, 0, 10),
                                            new NLedKeyframe(0, 255, 0, 0, 200),
                                            new NLedKeyframe(6, 0, 0, 0, 10)
                                    })
                            }));
        } else // ANIMATION_CLEAR
        {
            p = new NLedAnimationPacket(
                    new NLedAnimation(
                            67347, priority, 1,
                            new NLedSequence[]{
                                    new NLedSequence(ledMask, new NLedKeyframe[]{
                                            new NLedKeyframe(3, 0, 0, 0, 1)
                                    })
                            }));
        }
        if (!BluetoothManipulator.BluetoothLECheck) {
            sendPacket(new WriteRequest(UUIDs.Led, p), die);
        } else {
            sendPacket(new WriteRequest(UUIDs.KCharacteristicLed, UUIDs.ServiceDataUUID, p), die);
        }
        DiceControllerNotifier.notifyDiceResponseListenersLedAnimationStatus(die, e);
    }

    /**
     * Asks die to read it's Dice Name.
     *
     * @param die
     */
    public static void readDiceName(final Die die) {
        // Read methods pass ISOpcodeRead as the first InternalStorageRequestPacket argument and
        // write methods pass ISOpcodeWrite. The second argument must match between a record's read
        // and write methods.
        if (!BluetoothManipulator.BluetoothLECheck) {
            sendPacket(new WriteRequest(UUIDs.PersistentStorage, new StorageRequestPacketSelection(new InternalStorageRequestPacket(ISConstants.ISOpcodeRead, ISConstants.ISTypeDeviceName, new DeviceNamePacket()))), die);
        } else {
            sendPacket(new WriteRequest(UUIDs.kCharacteristicPersistentStorage, UUIDs.ServiceConfigUUID, new StorageRequestPacketSelection(new InternalStorageRequestPacket(ISConstants.ISOpcodeRead, ISConstants.ISTypeDeviceName, new DeviceNamePacket()))), die);
        }
    }

    /**
     * Writes die new Name.
     *
     * @param die
     * @param name string to write to die
     */
    public static void writeDiceName(final Die die, final String name) {
        // No null or length check is made here; the name is wrapped in a String32Value.
        if (!BluetoothManipulator.BluetoothLECheck) {
            sendPacket(new WriteRequest(UUIDs.PersistentStorage, new StorageRequestPacketSelection(new InternalStorageRequestPacket(ISConstants.ISOpcodeWrite, ISConstants.ISTypeDeviceName, new DeviceNamePacket(new String32Value(name))))), die);
        } else {
            sendPacket(new WriteRequest(UUIDs.kCharacteristicPersistentStorage, UUIDs.ServiceConfigUUID, new StorageRequestPacketSelection(new InternalStorageRequestPacket(ISConstants.ISOpcodeWrite, ISConstants.ISTypeDeviceName, new DeviceNamePacket(new String32Value(name))))), die);
        }
    }

    /**
     * Reading the die Validation Level - what level it has.
     *
     * @param die
     */
    public static void readValidationLevel(final Die die) {
        if (!BluetoothManipulator.BluetoothLECheck) {
            sendPacket(new WriteRequest(UUIDs.PersistentStorage, new StorageRequestPacketSelection(new InternalStorageRequestPacket(ISConstants.ISOpcodeRead, ISConstants.ISTypeValidationLevel, new ValidationLevelPacket()))), die);
        } else {
            sendPacket(new WriteRequest(UUIDs.kCharacteristicPersistentStorage, UUIDs.ServiceConfigUUID, new StorageRequestPacketSelection(new InternalStorageRequestPacket(ISConstants.ISOpcodeRead, ISConstants.ISTypeValidationLevel, new ValidationLevelPacket()))), die);
        }
    }

    /**
     * Writes to the die new Validation level.
     *
     * @param die
     * @param value
     */
    public static void writeValidationLevel(final Die die, final int value) {
        // value is narrowed with a byte cast that keeps only the low 8 bits: 300 becomes 44, and
        // 255 becomes -1 as a signed byte. No range check is made.
        if (!BluetoothManipulator.BluetoothLECheck) {
            sendPacket(new WriteRequest(UUIDs.PersistentStorage, new StorageRequestPacketSelection(new InternalStorageRequestPacket(ISConstants.ISOpcodeWrite, ISConstants.ISTypeValidationLevel, new ValidationLevelPacket((byte) value)))), die);
        } else {
            sendPacket(new WriteRequest(UUIDs.kCharacteristicPersistentStorage, UUIDs.ServiceConfigUUID, new StorageRequestPacketSelection(new InternalStorageRequestPacket(ISConstants.ISOpcodeWrite, ISConstants.ISTypeValidationLevel, new ValidationLevelPacket((byte) value)))), die);
        }
    }

    /**
     * Reading the die current End Animation Mode.
     *
     * @param die
     */
    public static void readEndAnimationMode(final Die die) {
        if (!BluetoothManipulator.BluetoothLECheck) {
            sendPacket(new WriteRequest(UUIDs.PersistentStorage, new StorageRequestPacketSelection(new InternalStorageRequestPacket(ISConstants.ISOpcodeRead, ISConstants.ISTypeEndAnimation, new EndAnimationPacket()))), die);
        } else {
            sendPacket(new WriteRequest(UUIDs.kCharacteristicPersistentStorage, UUIDs.ServiceConfigUUID, new StorageRequestPacketSelection(new InternalStorageRequestPacket(ISConstants.ISOpcodeRead, ISConstants.ISTypeEndAnimation, new EndAnimationPacket()))), die);
        }
    }

    /**
     * Writes to die the End Animation Mode.
     *
     * @param die
     * @param value
     */
    public static void writeEndAnimationMode(final Die die, final int value) {
        // Uses the same byte cast as writeValidationLevel, with no range check.
        if (!BluetoothManipulator.BluetoothLECheck) {
            sendPacket(new WriteRequest(UUIDs.PersistentStorage, new StorageRequestPacketSelection(new InternalStorageRequestPacket(ISConstants.ISOpcodeWrite, ISConstants.ISTypeEndAnimation, new EndAnimationPacket((byte) value)))), die);
        } else {
            sendPacket(new WriteRequest(UUIDs.kCharacteristicPersistentStorage, UUIDs.ServiceConfigUUID, new StorageRequestPacketSelection(new InternalStorageRequestPacket(ISConstants.ISOpcodeWrite, ISConstants.ISTypeEndAnimation, new EndAnimationPacket((byte) value)))), die);
        }
    }

    /**
     * Asks die for it's Magnetometer Calibration.
     *
     * @param die
     */
    public static void readMagnetometerCalibration(final Die die) {
        if (!BluetoothManipulator.BluetoothLECheck) {
            sendPacket(new WriteRequest(UUIDs.PersistentStorage, new StorageRequestPacketSelection(new InternalStorageRequestPacket(ISConstants.ISOpcodeRead, ISConstants.ISTypeMagnetometrCalibration, new MagnetometerCalibrationPacket()))), die);
        } else {
            sendPacket(new WriteRequest(UUIDs.kCharacteristicPersistentStorage, UUIDs.ServiceConfigUUID, new StorageRequestPacketSelection(new InternalStorageRequestPacket(ISConstants.ISOpcodeRead, ISConstants.ISTypeMagnetometrCalibration, new MagnetometerCalibrationPacket()))), die);
        }
    }

    /**
     * Writes die's Magnetometer Calibration.
     *
     * @param die
     * @param value
     */
    public static void writeMagnetometerCalibration(final Die die, final int[] value) {
        // The array is passed to ArrayValue without any length or null check here.
        if (!BluetoothManipulator.BluetoothLECheck) {
            sendPacket(new WriteRequest(UUIDs.PersistentStorage, new StorageRequestPacketSelection(new InternalStorageRequestPacket(ISConstants.ISOpcodeWrite, ISConstants.ISTypeMagnetometrCalibration, new MagnetometerCalibrationPacket(new ArrayValue(value))))), die);
        } else {
            sendPacket(new WriteRequest(UUIDs.kCharacteristicPersistentStorage, UUIDs.ServiceConfigUUID, new StorageRequestPacketSelection(new InternalStorageRequestPacket(ISConstants.ISOpcodeWrite, ISConstants.ISTypeMagnetometrCalibration, new MagnetometerCalibrationPacket(new ArrayValue(value))))), die);
        }
    }

    /**
     * Asking die for it's stored Accelerometer Calibration.
     *
     * @param die
     */
    public static void readAccelelometerCalibration(final Die die) {
        if (!BluetoothManipulator.BluetoothLECheck) {
            sendPacket(new WriteRequest(UUIDs.PersistentStorage, new StorageRequestPacketSelection(new InternalStorageRequestPacket(ISConstants.ISOpcodeRead, ISConstants.ISTypeAccelelometrCalibaration, new AccelelometerCalibrationPacket()))), die);
        } else {
            sendPacket(new WriteRequest(UUIDs.kCharacteristicPersistentStorage, UUIDs.ServiceConfigUUID, new StorageRequestPacketSelection(new InternalStorageRequestPacket(ISConstants.ISOpcodeRead, ISConstants.ISTypeAccelelometrCalibaration, new AccelelometerCalibrationPacket()))), die);
        }
    }

    /**
     * Writes die's Accelerometer Calibration.
     *
     * @param die
     * @param value
     */
    public static void writeAccelelometerrCalibration(final Die die, final int[] value) {
        if (!BluetoothManipulator.BluetoothLECheck) {
            sendPacket(new WriteRequest(UUIDs.PersistentStorage, new StorageRequestPacketSelection(new InternalStorageRequestPacket(ISConstants.ISOpcodeWrite, ISConstants.ISTypeAccelelometrCalibaration, new AccelelometerCalibrationPacket(new ArrayValue(value))))), die);
        } else {
            sendPacket(new WriteRequest(UUIDs.kCharacteristicPersistentStorage, UUIDs.ServiceConfigUUID, new StorageRequestPacketSelection(new InternalStorageRequestPacket(ISConstants.ISOpcodeWrite, ISConstants.ISTypeAccelelometrCalibaration, new AccelelometerCalibrationPacket(new ArrayValue(value))))), die);
        }
    }

    /**
     * Asks die for it's current LED calibration.
     *
     * @param die
     */
    public static void readLEDCalibration(final Die die) {
        if (!BluetoothManipulator.BluetoothLECheck) {
            sendPacket(new WriteRequest(UUIDs.PersistentStorage, new StorageRequestPacketSelection(new InternalStorageRequestPacket(ISConstants.ISOpcodeRead, ISConstants.ISTypeLEDCalibration, new LEDCalibrationPacket()))), die);
        } else {
            sendPacket(new WriteRequest(UUIDs.kCharacteristicPersistentStorage, UUIDs.ServiceConfigUUID, new StorageRequestPacketSelection(new InternalStorageRequestPacket(ISConstants.ISOpcodeRead, ISConstants.ISTypeLEDCalibration, new LEDCalibrationPacket()))), die);
        }
    }

    /**
     * Writes die's LED calibration tables.
     *
     * @param die
     * @param value
     */
    public static void writeLEDCalibration(final Die die, final LEDCalibrationData[] value) {
        // The LEDCalibrationData array is passed to LEDCalibrationPacket as it stands.
        if (!BluetoothManipulator.BluetoothLECheck) {
            sendPacket(new WriteRequest(UUIDs.PersistentStorage, new StorageRequestPacketSelection(new InternalStorageRequestPacket(ISConstants.ISOpcodeWrite, ISConstants.ISTypeLEDCalibration, new LEDCalibrationPacket(value)))), die);
        } else {
            sendPacket(new WriteRequest(UUIDs.kCharacteristicPersistentStorage, UUIDs.ServiceConfigUUID, new StorageRequestPacketSelection(new InternalStorageRequestPacket(ISConstants.ISOpcodeWrite, ISConstants.ISTypeLEDCalibration, new LEDCalibrationPacket(value)))), die);
        }
    }

    /**
     * Writing Brand to the die.
     *
     * @param die
     * @param value
     */
    public static void writeBrand(final Die die, final int value) {
        // Uses the same byte cast as writeValidationLevel, so only the low 8 bits of value are
        // sent.
        if (!BluetoothManipulator.BluetoothLECheck) {
            sendPacket(new WriteRequest(UUIDs.PersistentStorage, new StorageRequestPacketSelection(new InternalStorageRequestPacket(ISConstants.ISOpcodeWrite, ISConstants.ISTypeBrand, new BrandPacket((byte) value)))), die);
        } else {
            sendPacket(new WriteRequest(UUIDs.kCharacteristicPersistentStorage, UUIDs.ServiceConfigUUID, new StorageRequestPacketSelection(new InternalStorageRequestPacket(ISConstants.ISOpcodeWrite, ISConstants.ISTypeBrand, new BrandPacket((byte) value)))), die);
        }
    }

    /**
     * Counterpart to writeBrand: sends an ISOpcodeRead request for the ISTypeBrand record with an
     * empty BrandPacket.
     */
    public static void readBrand(final Die die) {
        if (!BluetoothManipulator.BluetoothLECheck) {
            sendPacket(new WriteRequest(UUIDs.PersistentStorage, new StorageRequestPacketSelection(new InternalStorageRequestPacket(ISConstants.ISOpcodeRead, ISConstants.ISTypeBrand, new BrandPacket()))), die);
        } else {
            sendPacket(new WriteRequest(UUIDs.kCharacteristicPersistentStorage, UUIDs.ServiceConfigUUID, new StorageRequestPacketSelection(new InternalStorageRequestPacket(ISConstants.ISOpcodeRead, ISConstants.ISTypeBrand, new BrandPacket()))), die);
        }
    }

    /**
     * Do the proper, synchronized housekeeping.
     */
    private static synchronized void afterConnectionFailure(final Die die) {
        // The handler's synchronized methods lock the handler instance, not the class. This static
        // synchronized method puts the pending-set change and the timer check under
        // DiceController's lock.
        diceToConnect.remove(die);
        disableAuthTimerConditionally();
    }

    /**
     * For internal usage only.
     */
    static void parseReceivedPacket(final Die fromDie, final DicePacket p) {
        SDKLog.d(TAG, "parseReceivedPacket from: " + fromDie.getAddress());
        // Each packet is handled on its own new thread, so handlers for consecutive packets may
        // run concurrently and finish out of order, and the caller never waits for packet.handle.
        PacketParser parser = new PacketParser(fromDie, p);
        parser.start();
    }

    /**
     * Thread that keeps one die and one packet and calls packet.handle(die) exactly once when
     * started.
     */
    static class PacketParser extends Thread {
        private final String TAG = DiceController.TAG + "." + PacketParser.class.getSimpleName();
        Die die;
        DicePacket packet;

        PacketParser(final Die passedDie, final DicePacket passedPacket) {
            die = passedDie;
            packet = passedPacket;
        }

        @Override
        public void run() {
            packet.handle(die);
        }
    }

    /**
     * Implements both the listener registered in initiate and the callback given to connector
     * threads. The callback methods forward to dieConnector, the only instance and so this same
     * object, so both routes end in the same synchronized handlers.
     */
    private static class DieConnectionHandler implements InternalDieConnectionListener, ConnectionResultCallback {
        @Override
        public void dieConnectionFail(Die die, Exception connectionException) {
            dieConnector.onDieFailToConnect(die, connectionException);
        }

        @Override
        public void dieConnectionOK(Die die) {
            dieConnector.onDieConnected(die);
        }

        @Override
        public synchronized void onDieConnected(final Die die) {
            SDKLog.i(TAG, "onDieConnected(Die), connected to die " + die.getAddress());
            // A working link is not yet a connection: the die stays in diceToConnect until
            // authentication succeeds or times out.
            authenticateToDie(die);
        }

        public synchronized void onDieFailToConnect(final Die die, final Exception connectionException) {
            SDKLog.e(TAG, "Failed to connect to die " + die.getAddress());
            // The die is torn down before listeners are notified; afterConnectionFailure then
            // reruns the pending-set and timer housekeeping under the class lock.
            removeFromTimeoutKeeper(die);
            kill(die);

            DiceControllerNotifier.notifyConnectionListenersConnectionFailed(die, connectionException);
            afterConnectionFailure(die);
        }

        @Override
        public void onDieConnectionLost(Die die) {
            SDKLog.e(TAG, "Connection Lost to die " + die.getAddress());
            // Same teardown as a failed connection, but no listener is notified here.
            removeFromTimeoutKeeper(die);
            kill(die);
            afterConnectionFailure(die);
        }
    }

    /**
     * Timer target: each tick runs checkAuthenticationPackets, which takes the class lock.
     */
    private static class DieAuthenticationPacketsKeeper implements TimeoutListener {
        @Override
        public synchronized void onTimeout() {
            checkAuthenticationPackets();
        }
    }

    /**
     * Adds a listener to the list of notifiable DiceConnection listeners.
     *
     * @param listener
     */
    public static void registerDiceConnectionListener(DiceConnectionListener listener) {
        // Listeners receive the failures that connect, authentication timeouts, connection
        // failures and disconnectAllDice produce.
        DiceControllerNotifier.registerDiceConnectionListener(listener);
    }

    /**
     * Removes a listener from the list of notifiable DiceConnection listeners.
     *
     * @param listener
     */
    public static void unregisterDiceConnectionListener(DiceConnectionListener listener) {
        DiceControllerNotifier.unregisterDiceConnectionListener(listener);
    }

    /**
     * Adds a listener to the list of notifiable DiceResponse listeners.
     *
     * @param listener
     */
    public static void registerDiceResponseListener(DiceResponseListener listener) {
        DiceControllerNotifier.registerDiceResponseListener(listener);
    }

    /**
     * Removes a listener from the list of notifiable DiceResponse listeners.
     *
     * @param listener
     */
    public static void unregisterDiceResponseListener(DiceResponseListener listener) {
        DiceControllerNotifier.unregisterDiceResponseListener(listener);
    }

    /**
     * Returns the shared 1.0.0 instance itself, not a copy.
     */
    public static SoftwareVersion getMaxSupportedMajorSoftwareVersion() {
        return maxSupportedSoftwareVersion;
    }

}
