package us.nortera.android.sdk.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import us.nortera.android.sdk.SDKLog;

/**
 * Stands in for the phone's Bluetooth radio in tests under Robolectric: the default adapter
 * enabled, the bonded devices, the broadcasts of a classic discovery and the classic RFCOMM link
 * to a StubDie, which reads SLIP frames from the socket's output sink and answers through its
 * input feeder. Tests using it add {@link Adapter} and {@link Socket} to their
 * {@code @Config(shadows = ...)}.
 */
public class StubRadio {
    private static final String TAG = StubRadio.class.getSimpleName();

    /** A bonded device in range that is no die. */
    private static final String OTHER_ADDRESS = "00:11:22:33:44:55";

    private static final Map<String, StubDie> dice = new ConcurrentHashMap<String, StubDie>();
    private static final Map<String, ClassicLink> links = new ConcurrentHashMap<String, ClassicLink>();

    private StubRadio() {
    }

    /**
     * Makes the phone: LE feature as asked, adapter enabled, the dice and one headset bonded and in
     * range; with ble, StubGatt serves the dice over GATT.
     */
    public static void install(Context context, boolean ble, StubDie... stubDice) {
        reset();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> bonded = new LinkedHashSet<BluetoothDevice>();
        for (StubDie die : stubDice) {
            dice.put(die.getAddress(), die);
            bonded.add(device(adapter, die.getAddress(), die.getName()));
        }
        bonded.add(device(adapter, OTHER_ADDRESS, "Headset"));
        shadowOf(adapter).setBondedDevices(bonded);
        if (ble) {
            StubGatt.install(context, stubDice);
        }
    }

    /** Forgets the dice and ends their classic links. */
    public static void reset() {
        for (ClassicLink link : links.values()) {
            link.dropLink();
        }
        links.clear();
        dice.clear();
    }

    private static BluetoothDevice device(BluetoothAdapter adapter, String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        return device;
    }

    /** The adapter: a discovery broadcasts that it started, each device in range, and its end. */
    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {

        @Implementation
        protected boolean startDiscovery() {
            super.startDiscovery();
            Context app = RuntimeEnvironment.getApplication();
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
            for (BluetoothDevice device : getBondedDevices()) {
                app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                        .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
            }
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            // the phone's main thread delivers them; a test running on it has it deliver them now
            if (Looper.myLooper() == Looper.getMainLooper()) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            return true;
        }
    }

    /** An RFCOMM socket: connecting it to a die's address links it to that StubDie. */
    @Implements(BluetoothSocket.class)
    public static class Socket extends ShadowBluetoothSocket {
        @RealObject
        private BluetoothSocket socket;

        @Implementation
        protected void connect() throws IOException {
            String address = socket.getRemoteDevice().getAddress();
            StubDie die = dice.get(address);
            if (die == null) {
                throw new IOException("Nothing answers at " + address);
            }
            super.connect();
            ClassicLink link = new ClassicLink(die, socket, getOutputStreamSink(), getInputStreamFeeder());
            ClassicLink old = links.put(address, link);
            if (old != null) {
                old.open = false;
            }
            die.attach(link);
            link.start();
        }
    }

    /**
     * One die's end of an RFCOMM link. Its thread is the only writer of the die's answers, since
     * the phone's reader fails once the thread writing to it has ended; it polls the sink, since
     * the phone writes from short-lived threads whose end fails a blocked read.
     */
    private static class ClassicLink extends Thread implements StubDie.Link {
        private final StubDie die;
        private final BluetoothSocket socket;
        private final PipedInputStream sink;
        private final PipedOutputStream feeder;
        private final LinkedBlockingQueue<byte[]> outbox = new LinkedBlockingQueue<byte[]>();
        private volatile boolean open = true;

        ClassicLink(StubDie die, BluetoothSocket socket, PipedInputStream sink, PipedOutputStream feeder) {
            super(TAG + "-" + die.getAddress());
            setDaemon(true);
            this.die = die;
            this.socket = socket;
            this.sink = sink;
            this.feeder = feeder;
        }

        @Override
        public void readResponse(int uuid, int status, byte[] body) {
            send(body, 4, uuid, uuid >> 8, status);
        }

        @Override
        public void writeResponse(int uuid, int status) {
            send(new byte[0], 2, uuid, uuid >> 8, status);
        }

        @Override
        public void notifyResponse(int uuid, int status) {
            send(new byte[0], 6, uuid, uuid >> 8, status);
        }

        @Override
        public void notification(int uuid, byte[] body) {
            send(body, 7, uuid, uuid >> 8);
        }

        /**
         * Ends the thread; once it has ended, wakes the phone's reader, which then finds the
         * writing end dead and fails.
         */
        @Override
        public void dropLink() {
            open = false;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        join(2000);
                        feeder.flush();
                    } catch (InterruptedException | IOException e) {
                        SDKLog.e(TAG, "Dropping the link of " + die.getAddress(), e);
                    }
                }
            }).start();
        }

        /** Queues the SLIP frame of the header bytes and the body. */
        private void send(byte[] body, int... header) {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(0xC0);
            for (int i = 0; i < header.length + body.length; i++) {
                int b = (i < header.length ? header[i] : body[i - header.length]) & 0xFF;
                if (b == 0xC0 || b == 0xDB) {
                    frame.write(0xDB);
                    b = b == 0xC0 ? 0xDC : 0xDD;
                }
                frame.write(b);
            }
            frame.write(0xC0);
            outbox.add(frame.toByteArray());
        }

        @Override
        public void run() {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            boolean escaped = false;
            try {
                while (open && socket.isConnected()) {
                    byte[] out = outbox.poll(10, TimeUnit.MILLISECONDS);
                    if (out != null) {
                        feeder.write(out);
                        feeder.flush();
                    }
                    for (int n = sink.available(); n > 0 && open; n--) {
                        int b = sink.read();
                        if (b == 0xC0) {
                            if (frame.size() > 0) {
                                handle(frame.toByteArray());
                            }
                            frame.reset();
                        } else if (escaped) {
                            frame.write(b == 0xDC ? 0xC0 : 0xDB);
                            escaped = false;
                        } else if (b == 0xDB) {
                            escaped = true;
                        } else {
                            frame.write(b);
                        }
                    }
                }
                // left unflushed, with a delimiter for the reader to come back for
                for (byte[] out = outbox.poll(); out != null; out = outbox.poll()) {
                    feeder.write(out);
                }
                feeder.write(0xC0);
            } catch (IOException | InterruptedException e) {
                SDKLog.d(TAG, "Link to " + die.getAddress() + " ended: " + e.getMessage());
            }
            if (links.remove(die.getAddress(), this)) {
                die.detach();
            }
        }

        /** Frames [1 write | 3 read | 5 notify switch][uuid, 2 bytes][body]; keep-alives are empty. */
        private void handle(byte[] f) {
            int uuid = (f[1] & 0xFF) | (f[2] & 0xFF) << 8;
            if (f[0] == 1) {
                die.write(uuid, Arrays.copyOfRange(f, 3, f.length));
            } else if (f[0] == 3) {
                die.read(uuid);
            } else if (f[0] == 5) {
                die.setNotify(uuid, f[3] == 1);
            }
        }
    }
}
