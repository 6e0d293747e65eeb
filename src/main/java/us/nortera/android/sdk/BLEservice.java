package us.nortera.android.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import us.nortera.android.sdk.protocol.DicePacketFactory;
import us.nortera.android.sdk.protocol.basic.DicePacket;

/**
 * The BLE transport of one die: its GATT connection, and the static LE scan. Answers from the die
 * are turned into the packets the classic reader makes, through the readers map, and handed to
 * DiceController.addReceivedPacket. GATT runs one operation at a time, so reads, writes and
 * notification switches are queued and the next one starts when the previous one's callback comes.
 */
@SuppressLint("MissingPermission")
public class BLEservice {

    private static final String TAG = BLEservice.class.getSimpleName();

    /**
     * Bounds one connection attempt; the connector makes up to three within its 35 s timeout.
     */
    private static final long CONNECT_TIMEOUT = 10000;
    private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final Die die;
    private final Map<Byte, DicePacketFactory<?>> readers;
    private final CountDownLatch ready = new CountDownLatch(1);
    private volatile boolean established = false;
    private volatile BluetoothGatt gatt;

    /**
     * A queued GATT operation; start returns whether the stack took it.
     */
    private interface Operation {
        boolean start();
    }

    private final Queue<Operation> operations = new LinkedList<Operation>();
    private boolean busy = false;

    public BLEservice(Context context, Die die, Map<Byte, DicePacketFactory<?>> readers) {
        this.context = context;
        this.die = die;
        this.readers = readers;
    }

    /**
     * Connects GATT and waits, bounded, for the connection and its services. Blocks the caller.
     *
     * @return true when connected with services discovered; the gatt is then stored on the die
     */
    public boolean BLEconnect() {
        SDKLog.d(TAG, "BLEconnect(), connecting to die " + die.getAddress());
        gatt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? die.getDevice().connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
                : die.getDevice().connectGatt(context, false, callback);
        if (gatt == null) {
            return false;
        }
        try {
            ready.await(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            SDKLog.e(TAG, "BLEconnect(), interrupted, die " + die.getAddress(), e);
            Thread.currentThread().interrupt();
        }
        SDKLog.d(TAG, "BLEconnect(), die " + die.getAddress() + " connected? " + established);
        if (!established) {
            gatt.close();
            return false;
        }
        die.setBluetoothGatt(gatt);
        return true;
    }

    /**
     * Abandons a pending connection.
     */
    public void BLEConnectCancel() {
        SDKLog.d(TAG, "BLEConnectCancel(), die " + die.getAddress());
        ready.countDown();
        if (gatt != null && !established) {
            gatt.close();
        }
    }

    public void readPacketBLE(UUID characteristic, UUID service) {
        final BluetoothGattCharacteristic c = find(characteristic, service);
        if (c != null) {
            enqueue(new Operation() {
                public boolean start() {
                    return gatt.readCharacteristic(c);
                }
            });
        }
    }

    /**
     * Switches notifications locally and on the die, through its client configuration descriptor.
     */
    public void setNotificationBLE(UUID characteristic, UUID service, final boolean enable) {
        final BluetoothGattCharacteristic c = find(characteristic, service);
        if (c != null) {
            enqueue(new Operation() {
                public boolean start() {
                    BluetoothGattDescriptor d = c.getDescriptor(CLIENT_CONFIGURATION);
                    return gatt.setCharacteristicNotification(c, enable) && d != null
                            && d.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)
                            && gatt.writeDescriptor(d);
                }
            });
        }
    }

    /**
     * Writes the buffer's bytes up to its position to the packet's characteristic.
     *
     * @return whether the write was queued
     */
    public boolean sendPacketLE(ByteBuffer buffer, DicePacket packet) {
        final byte[] value = Arrays.copyOf(buffer.array(), buffer.position());
        final BluetoothGattCharacteristic c = find(packet.getUuidLE(), packet.getGattService());
        if (c == null) {
            return false;
        }
        enqueue(new Operation() {
            public boolean start() {
                // From API 33 the value goes with the call, so a notification changing the shared
                // characteristic value cannot slip in between.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    return gatt.writeCharacteristic(c, value, c.getWriteType()) == BluetoothStatusCodes.SUCCESS;
                }
                return c.setValue(value) && gatt.writeCharacteristic(c);
            }
        });
        return true;
    }

    private BluetoothGattCharacteristic find(UUID characteristic, UUID service) {
        BluetoothGattService s = gatt.getService(service);
        BluetoothGattCharacteristic c = s == null ? null : s.getCharacteristic(characteristic);
        if (c == null) {
            SDKLog.e(TAG, "Die " + die.getAddress() + " has no characteristic " + characteristic + " in " + service);
        }
        return c;
    }

    private synchronized void enqueue(Operation operation) {
        operations.add(operation);
        if (!busy) {
            next();
        }
    }

    /**
     * Starts the next queued operation; one the stack refuses is dropped.
     */
    private synchronized void next() {
        busy = false;
        Operation operation;
        while (!busy && (operation = operations.poll()) != null) {
            busy = operation.start();
            if (!busy) {
                SDKLog.e(TAG, "GATT operation refused, die " + die.getAddress());
            }
        }
    }

    private void receive(byte opcode, byte[] data, UUID uuid, int status) {
        DiceController.addReceivedPacket(die, readers.get(opcode).readPacket(die, data, uuid, status));
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            SDKLog.d(TAG, "onConnectionStateChange, die " + die.getAddress() + ", status " + status + ", state " + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (established) {
                    established = false;
                    // connection has been lost
                    InternalDieConnectionNotifier.notifyConnectionLost(die);
                    DiceControllerNotifier.notifyConnectionListenersConnectionLost(die);
                }
                ready.countDown();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            established = status == BluetoothGatt.GATT_SUCCESS;
            ready.countDown();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            next();
            receive((byte) 4, c.getValue(), c.getUuid(), status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            next();
            receive((byte) 2, c.getValue(), c.getUuid(), status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            next();
            receive((byte) 6, new byte[]{(byte) status}, d.getCharacteristic().getUuid(), 6);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            if (DiceController.checkDataReaderLe(c.getUuid())) {
                receive((byte) 7, c.getValue(), c.getUuid(), 7);
            }
        }
    };

    /**
     * Hands the BluetoothManager's adapter to BluetoothManipulator.
     */
    public static void setAdapterLE(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothManipulator.setBluetoothAdapter(manager.getAdapter());
    }

    private static final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Die die = BluetoothManipulator.processBTDevice(result.getDevice(), false, (short) result.getRssi());
            if (die != null) {
                BluetoothManipulator.notifyScanningListenersNewDie(die);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            SDKLog.e(TAG, "LE scan failed, error " + errorCode);
        }
    };

    /**
     * Starts an LE scan; each die found goes to the scanning listeners once.
     *
     * @return whether the scan started
     */
    public static boolean StartScanBluetoothLowEnergy() {
        BluetoothLeScanner scanner = BluetoothManipulator.getBluetoothAdapter().getBluetoothLeScanner();
        SDKLog.d(TAG, "StartScanBluetoothLowEnergy(), scanner " + scanner);
        if (scanner == null) {
            return false;
        }
        BluetoothManipulator.notifyScanningListenersScanStarted();
        scanner.startScan(scanCallback);
        return true;
    }

    public static void stopStanBluetoothLowEnergy() {
        BluetoothLeScanner scanner = BluetoothManipulator.getBluetoothAdapter().getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }
}
