package us.nortera.android.sdk.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.SystemClock;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import us.nortera.android.sdk.protocol.constants.UUIDs;

/**
 * Stands in, under Robolectric, for the phone's Bluetooth LE radio between the SDK and the die's
 * firmware (StubDie): LE scan results, and one GATT link per connectGatt to a die's device.
 * <p>
 * Robolectric's gatt answers each operation at once on the caller's thread by calling its callback
 * with the local value. This link takes the callback's place on the gatt, so those calls are the
 * requests as they leave the phone: a read, a write (with the bytes written) or a client
 * configuration write. It hands each to the die on the link's own thread, and the die's answers go
 * to the SDK's callback on that thread, as the phone's stack calls back on its own thread.
 */
public class StubGatt extends BluetoothGattCallback implements StubDie.Link {
    private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final Map<StubDie, StubGatt> ATTACHED = new ConcurrentHashMap<StubDie, StubGatt>();

    private final StubDie die;
    private final BluetoothGatt gatt;
    private final ShadowBluetoothGatt shadow;
    private final BluetoothGattCallback app;
    private final Map<Integer, BluetoothGattCharacteristic> characteristics = new HashMap<Integer, BluetoothGattCharacteristic>();
    private final ScheduledThreadPoolExecutor thread;

    /**
     * Makes each die found by an LE scan and connectable over GATT.
     */
    public static void install(Context context, StubDie... dice) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // a new scanner, so a scan finds only the dice installed now
        ReflectionHelpers.setField(adapter, "mBluetoothLeScanner", null);
        for (final StubDie die : dice) {
            BluetoothDevice device = adapter.getRemoteDevice(die.getAddress());
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, SystemClock.elapsedRealtimeNanos()));
            shadowOf(device).setGattConnectionInterceptor(gatt -> new StubGatt(die, gatt));
        }
    }

    private static int code(UUID uuid) {
        return (int) (uuid.getMostSignificantBits() >>> 32) & 0xFFFF;
    }

    private StubGatt(StubDie die, BluetoothGatt gatt) {
        this.die = die;
        this.gatt = gatt;
        shadow = shadowOf(gatt);
        app = shadow.getGattCallback();
        thread = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r, "StubGatt " + die.getAddress());
            t.setDaemon(true);
            return t;
        }, new ThreadPoolExecutor.DiscardPolicy());
        for (UUID s : new UUID[]{UUIDs.ServiceDataUUID, UUIDs.ServiceConfigUUID, UUIDs.ServiceAuthUUID}) {
            BluetoothGattService service = new BluetoothGattService(s, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (Field f : UUIDs.class.getFields()) {
                UUID u;
                try {
                    u = (UUID) f.get(null);
                } catch (IllegalAccessException | ClassCastException e) {
                    continue;
                }
                if (!u.equals(s) && code(u) >> 8 == code(s) >> 8) {
                    BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(u,
                            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                            BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                    // Robolectric's gatt passes a read on only while the local value is set.
                    c.setValue(new byte[0]);
                    c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION,
                            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                    service.addCharacteristic(c);
                    shadow.allowCharacteristicNotification(c);
                    characteristics.put(code(u), c);
                }
            }
            shadow.addDiscoverableService(service);
        }
        shadow.setGattCallback(this);
        post(() -> {
            synchronized (die) {
                ATTACHED.put(die, this);
                die.attach(this);
            }
            app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        });
        // Once the SDK closes the gatt, the link is gone for the die too.
        thread.scheduleWithFixedDelay(() -> {
            if (shadow.isClosed()) {
                synchronized (die) {
                    if (ATTACHED.remove(die, this)) {
                        die.detach();
                    }
                }
                thread.shutdown();
            }
        }, 20, 20, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs on the link's thread, unless the SDK has closed the gatt: a closed gatt calls nothing back.
     */
    private void post(Runnable r) {
        thread.execute(() -> {
            try {
                if (!shadow.isClosed()) {
                    r.run();
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Hands a request to the die while this link is the die's: one that went away answers nothing.
     */
    private void request(Runnable r) {
        post(() -> {
            synchronized (die) {
                if (ATTACHED.get(die) == this) {
                    r.run();
                }
            }
        });
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        post(() -> app.onServicesDiscovered(gatt, status));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
        request(() -> die.read(code(c.getUuid())));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        byte[] body = c.getValue().clone();
        request(() -> die.write(code(c.getUuid()), body));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        boolean on = d.getValue()[0] != 0;
        request(() -> die.setNotify(code(d.getCharacteristic().getUuid()), on));
    }

    @Override
    public void readResponse(int uuid, int status, byte[] body) {
        post(() -> {
            BluetoothGattCharacteristic c = characteristics.get(uuid);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                c.setValue(body);
            }
            app.onCharacteristicRead(gatt, c, body, status);
        });
    }

    @Override
    public void writeResponse(int uuid, int status) {
        post(() -> app.onCharacteristicWrite(gatt, characteristics.get(uuid), status));
    }

    @Override
    public void notifyResponse(int uuid, int status) {
        post(() -> app.onDescriptorWrite(gatt, characteristics.get(uuid).getDescriptor(CLIENT_CONFIGURATION), status));
    }

    @Override
    public void notification(int uuid, byte[] body) {
        post(() -> {
            BluetoothGattCharacteristic c = characteristics.get(uuid);
            c.setValue(body);
            app.onCharacteristicChanged(gatt, c, body);
        });
    }

    @Override
    public void dropLink() {
        ATTACHED.remove(die, this);
        post(() -> app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
    }
}
