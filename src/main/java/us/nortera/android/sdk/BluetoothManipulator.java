package us.nortera.android.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class BluetoothManipulator {

    private static final String TAG = BluetoothManipulator.class.getSimpleName();

    private static Context context = null;

    public static BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    public static void setBluetoothAdapter(BluetoothAdapter bluetoothAdapter) {
        BluetoothManipulator.bluetoothAdapter = bluetoothAdapter;
    }

    private static BluetoothAdapter bluetoothAdapter;
    private static HashSet<DiceScanningListener> diceScanningListeners = new HashSet<DiceScanningListener>();
    private static final Set<String> foundDevices =
            new HashSet<String>();
    private static final Set<Die> bondedDice =
            new HashSet<Die>();
    private static final Set<String> bondedDiceAddresses =
            new HashSet<String>();
    /**
     * Selects the LE or classic path in startScan and cancelScan; set through setBluetooth.
     */
    public static boolean BluetoothLECheck;
    @Deprecated
    public static final UUID uuid =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static Object diceScanningListenersLock = new Object();

    private BluetoothManipulator() {
    }

    /**
     * Initialise the manipulator.
     *
     * @param context A context on which registerReceiver can be called.
     */

    public static void initiate(Context context) {
        // The context must be stored first, because both the BLE check and the BLE branch of
        // setBluetooth read it.
        BluetoothManipulator.context = context;
        setBluetooth(checkBluetoothLowEnergy());
        context.registerReceiver(deviceDisconnectedReceiver, deviceDisconnectedFilter);
    }

    public static void setBluetooth(boolean set) {
        BluetoothLECheck = set;

        if (!BluetoothLECheck) {
            // Device does not support Bluetooth Low Energy
            BluetoothManipulator.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        } else {
            // Device does support Bluetooth  Low Energy
            BLEservice.setAdapterLE(context);
        }
    }

    /**
     * Parses the release string as major.minor: "4.2.2" gives false, "4.3" gives true, and any
     * major of 5 or more gives true, provided the system reports the LE feature.
     */
    public static boolean checkBluetoothLowEnergy() {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Use this check to determine whether BLE is supported on the device.  Then you can
            // selectively disable BLE-related features.


            String[] version = android.os.Build.VERSION.RELEASE.split("\\.");

            // Maybe it has never even been added in android 4
            if (Integer.parseInt(version[0]) >= 4) {
                // Option are either API < 18, 18 or >18
                if (Integer.parseInt(version[0]) == 4) {
                    // API >= 18
                    if (Integer.parseInt(version[1]) >= 3) {
                        // yes BLE is supported
                        return true;
                    }
                } else {
                    // assume > API 18
                    return true;
                }
            }

        }

        // no BLE for u

        return false;
    }

    /**
     * Register listener for information about scanning for dice. Unregister is done by
     * {@link #unregisterDiceScanningListener(DiceScanningListener)}.
     *
     * @param diceListener listener to register
     */
    public static void registerDiceScanningListener(DiceScanningListener diceListener) {
        synchronized (diceScanningListenersLock) {
            if (!diceScanningListeners.contains(diceListener)) {
                // Listeners are copy-on-write: the set is cloned, changed and swapped under the
                // lock, so the notify methods can iterate the current set without locking and
                // never see it change mid-loop.
                HashSet<DiceScanningListener> diceScanningListenersTmp = ((HashSet<DiceScanningListener>) diceScanningListeners.clone());
                diceScanningListenersTmp.add(diceListener);
                diceScanningListeners = diceScanningListenersTmp;
            }
        }
    }

    /**
     * Unregister listener for information about scanning for dice. Is the counter part to
     * {@link #registerDiceScanningListener(DiceScanningListener)}.
     *
     * @param diceListener listener to unregister
     */
    public static void unregisterDiceScanningListener(DiceScanningListener diceListener) {
        synchronized (diceScanningListenersLock) {
            // Removing a listener that was never registered still swaps in an unchanged copy.
            HashSet<DiceScanningListener> diceScanningListenersTmp = ((HashSet<DiceScanningListener>) diceScanningListeners.clone());
            diceScanningListenersTmp.remove(diceListener);
            diceScanningListeners = diceScanningListenersTmp;
        }
    }

    public static void notifyScanningListenersScanStarted() {
        for (DiceScanningListener listener : diceScanningListeners) {
            listener.onScanStarted();
        }
    }

    private static void notifyScanningListenersScanFinished() {
        for (DiceScanningListener listener : diceScanningListeners) {
            listener.onScanFinished();
        }
    }


    public static void notifyScanningListenersNewDie(Die die) {
        for (DiceScanningListener listener : diceScanningListeners) {
            listener.onNewDie(die);
        }
    }


    /**
     * Cancel current dice scan.
     */
    public static void cancelScan() {
        // With no adapter, nothing is cancelled and listeners are not notified.
        if (bluetoothAdapter == null) {
            SDKLog.d(TAG, "Bluetooth adapter is null :( quiting...");
        } else {

            SDKLog.d(TAG, "cancelScan() - cancelling dice scan");


            Log.d("RESP", "pre cancelDiscovery");

            // The flag must match the mode startScan used, or the wrong kind of scan is stopped.
            if (!BluetoothLECheck) {
                // if running on android API < 18
                try {
                    boolean cancel = bluetoothAdapter.cancelDiscovery();
                    SDKLog.d(TAG, "cancelScan() - cancelling dice scan " + cancel);


                    SDKLog.d(TAG, "cancelScan() - cancelling dice scan");

                } catch (RuntimeException e) {
                    Log.d("RESP", "exc cancelDiscovery");
                    // The exception is rethrown, so listeners get no finish notification on this
                    // path.
                    throw e;
                }
            } else stopLeScan();

            Log.d("RESP", "post cancelDiscovery");

            // Listeners are told the scan finished here in both modes; in classic mode the
            // discovery-finished receiver also notifies them once discovery ends.
            notifyScanningListenersScanFinished();

            Log.d("RESP", "post scan finished");


        }
    }

    @SuppressLint("NewApi")
    private static void stopLeScan() {
        BLEservice.stopStanBluetoothLowEnergy();


    }

    private static final IntentFilter deviceDisconnectedFilter =
            new IntentFilter(
                    BluetoothDevice.ACTION_ACL_DISCONNECTED);
    private static final BroadcastReceiver deviceDisconnectedReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    // When a device gets disconnected
                    if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                        // Get the BluetoothDevice object from the Intent
                        BluetoothDevice device =
                                intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // This receiver only logs; it changes no state.
                        SDKLog.i(TAG, "DEVICE DISCONNECTED: " + device.getAddress());
                    }
                }
            };

    private static final IntentFilter discoveryStartedFilter =
            new IntentFilter(
                    BluetoothAdapter.ACTION_DISCOVERY_STARTED);
    private static final BroadcastReceiver discoveryStartedReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    // When discovery has started
                    if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                        SDKLog.v(TAG, "discoveryStartedReceiver, devices discovery has started.");

                        notifyScanningListenersScanStarted();

                    }
                }
            };

    /**
     * Scan for available dice. Once one is found, all registered listeners are notified.
     *
     * @throws IllegalStateException Throws since Context used to find dice was not provided
     * during initialisation.
     */
    /* Public API */
    public static boolean startScan() throws IllegalStateException {
        boolean startScanReturn = false;

        // Checked before anything else, so an uninitialised call always throws and never scans.
        if (context == null) {
            throw new IllegalStateException(
                    "Object not properly initialised. Context is null.");
        }

        SDKLog.d(TAG, "startScan() - initiating scan");
        // A missing or disabled adapter makes the scan return false without notifying listeners.
        if (bluetoothAdapter == null) {
            SDKLog.d(TAG, "Bluetooth adapter is null :( quiting...");
        } else if (!bluetoothAdapter.isEnabled()) {
            SDKLog.d(TAG, "Bluetooth adapter is not connected :( quiting...");
        } else {
            // Clearing the seen addresses lets dice reported in an earlier scan be reported again
            // in this one.
            foundDevices.clear();

            if (BluetoothLECheck) {
                // The LE path registers none of the discovery receivers; its result is returned to
                // the caller as is.
                startScanReturn = BLEservice.StartScanBluetoothLowEnergy();
            } else {
                // Any discovery already running is cancelled so startDiscovery begins a fresh one.
                bluetoothAdapter.cancelDiscovery();
                SDKLog.d(TAG, "registering receivers");
                // Receivers are registered before startDiscovery so the started, found and
                // finished broadcasts of this discovery are not missed; the finished receiver
                // unregisters all three again.
                context.registerReceiver(discoveryStartedReceiver, discoveryStartedFilter);
                context.registerReceiver(newDeviceReceiver, newDiceFilter);
                context.registerReceiver(discoveryFinishedReceiver, scanFinishedFilter);
                startScanReturn = bluetoothAdapter.startDiscovery();
                SDKLog.d(TAG, "startScan(), device scan started? " + startScanReturn);
                // A refused discovery sends no finished broadcast, so the receivers go here.
                if (!startScanReturn) {
                    context.unregisterReceiver(discoveryStartedReceiver);
                    context.unregisterReceiver(newDeviceReceiver);
                    context.unregisterReceiver(discoveryFinishedReceiver);
                }
            }
        }

        return startScanReturn;
    }

    /**
     * Check list over bonded devices and return those which are recognized as dice.
     * This is blocking function, since {@link BluetoothAdapter#getBondedDevices()}
     * returns bonded devices synchronously.
     *
     * @return Set with recognized Die objects.
     */
    static Set<Die> getBondedDice() {

        // Clear cached devices
        bondedDiceAddresses.clear();
        bondedDice.clear();

        // Reads the default adapter directly, not the bluetoothAdapter field.
        Set<BluetoothDevice> devs = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        for (BluetoothDevice dev : devs) {



            // Addresses keep a die from being added twice for the same device.
            if (isBTDeviceADie(dev) && ! bondedDiceAddresses.contains(dev.getAddress())) {
                // ads address to list of contained 
                bondedDiceAddresses.add(dev.getAddress());

                // Add device too list of dice which we return
                bondedDice.add(new Die(dev, Short.MIN_VALUE));
            }
        }

        // return list
        return bondedDice;
    }

    /**
     * Check whether or not device is a Dice+
     *
     * @param device BluetoothDevice to inspect.
     * @return true if device is reckognized as Die, false otherwise.
     */
    private static boolean isBTDeviceADie(BluetoothDevice device) {
        return hasDeviceCorrectName(device);
    }


    private final static IntentFilter newDiceFilter =
            new IntentFilter(
                    BluetoothDevice.ACTION_FOUND);

    /**
     * Process a BT-device: check if Die+ and if so return a new Die for it.
     *
     * @param device           The device found
     * @param tryFetchingUuids not used
     * @param rssi             signal strength of the device
     * @return the new Die, or null if the device is no die or was already seen
     */
    public static Die processBTDevice(BluetoothDevice device, boolean tryFetchingUuids, short rssi) {
        SDKLog.d(TAG, "processBTDevice(..), looking at " + device.getAddress());
        Die die = null;

        // First, check if correct name pattern
        if (hasDeviceCorrectName(device)) {
            // device passed name filter ("Dice+")
            SDKLog.d(TAG, "processBTDevice(..), device with good name: " + device.getName());

            die = dieDeviceFound(device, rssi);
        } else {
            SDKLog.v(TAG, "Found uninterresting device: " + device.getName());
        }

        return die;
    }

    private static boolean hasDeviceCorrectName(BluetoothDevice device) {
        String deviceName = device.getName();
        final String nameFilter = "Dice+";
        // Matching is a case-insensitive prefix test, so "DICE+ 01" matches; a device with no name
        // never matches.
        return deviceName != null
                && deviceName.toUpperCase().startsWith(nameFilter.toUpperCase());
    }

    private static Die dieDeviceFound(BluetoothDevice device, short rssi) {
        Die die;

        // A die is reported only the first time its address is seen since the last startScan;
        // repeats return null.
        if (!foundDevices.contains(device.getAddress())) {
            SDKLog.i(TAG, "dieDeviceFound(..), Found a new dice! MAC: " + device.getAddress());
            foundDevices.add(device.getAddress()); // register that device is found
            die = new Die(device, rssi);
        } else {
            SDKLog.i(
                    TAG,
                    "dieDeviceFound(..), die " + device.getAddress() + " already seen");
            die = null; // we have already seen the device
        }
        return die;
    }

    private static final BroadcastReceiver newDeviceReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    // When discovery finds a device
                    if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                        // Get the BluetoothDevice object from the Intent
                        BluetoothDevice device =
                                intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);


                        // Short.MIN_VALUE is used when the broadcast carries no signal strength.
                        short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);

                        Die die = processBTDevice(device, true, rssi);
                        // Null means not a die, or a die already reported in this scan.
                        if (die != null) {
                            notifyScanningListenersNewDie(die);
                        }
                    }
                }
            };

    static Context getContext() {
        return context;
    }

    private final static IntentFilter scanFinishedFilter =
            new IntentFilter(
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    private final static BroadcastReceiver discoveryFinishedReceiver
            = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SDKLog.i(TAG, "Bluetooth discovery finished.");

            // Each unregister is guarded on its own, since Android throws IllegalArgumentException
            // for a receiver that is not registered, and one failure must not skip the rest or the
            // final notification.
            try {
                context.unregisterReceiver(discoveryStartedReceiver);
            } catch (IllegalArgumentException iae) {
                SDKLog.e(TAG, "Unregister discovery started reciever", iae);
            }

            try {
                context.unregisterReceiver(newDeviceReceiver);
            } catch (IllegalArgumentException iae) {
                SDKLog.e(TAG, "Unregister new device reciever", iae);
            }

            try {
                context.unregisterReceiver(discoveryFinishedReceiver);
            } catch (IllegalArgumentException iae) {
                SDKLog.e(TAG, "Unregister bluetooth discovery finished recieved", iae);
            }

            notifyScanningListenersScanFinished();
        }
    };
}
