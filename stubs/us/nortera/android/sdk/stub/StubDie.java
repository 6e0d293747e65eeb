package us.nortera.android.sdk.stub;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Stands in for a die's firmware in tests under Robolectric, where no die exists. One firmware
 * serves both transports: StubRadio's classic socket and StubGatt's GATT characteristics. Every
 * answer is computed from what the phone sent and the die's state.
 */
public class StubDie {

    /**
     * What a transport gives the firmware to answer through. uuid is the 16-bit characteristic
     * code, as in UUIDs.
     */
    public interface Link {
        /** body is empty when status is not 0 */
        void readResponse(int uuid, int status, byte[] body);

        void writeResponse(int uuid, int status);

        void notifyResponse(int uuid, int status);

        void notification(int uuid, byte[] body);

        /** The die goes to sleep, reboots or goes away. */
        void dropLink();
    }

    private static final int ROLL = 0x0101, MAGNETOMETER = 0x0102, ACCELEROMETER = 0x0103, TEMPERATURE = 0x0104,
            TOUCH = 0x0105, PROXIMITY = 0x0106, ORIENTATION = 0x0107, TAP = 0x0108, FACE = 0x0109, LED = 0x010a,
            STATISTICS = 0x010b, SYSTEM_INFORMATION = 0x0201, SLEEP = 0x0202, POWER_MODE = 0x0203, BATTERY = 0x0204,
            MODE = 0x0205, STORAGE = 0x0206, REBOOT = 0x020b, CHALLENGE = 0x0301, KEY = 0x0302, AUTH_STATUS = 0x0303;
    private static final int NAME = 0x0101, VALIDATION_LEVEL = 0x0102, END_ANIMATION = 0x0103, BRAND = 0x0104,
            ACCELEROMETER_CALIBRATION = 0x0201, MAGNETOMETER_CALIBRATION = 0x0202, LED_CALIBRATION = 0x0203;
    private static final int FACES = 6, LEDS = 6, FPS = 30;
    /** Statuses, as GATT numbers them. */
    private static final int NOT_READABLE = 2, NOT_WRITABLE = 3, NOT_SUPPORTED = 6, BAD_LENGTH = 13;
    /** Persistent storage statuses. */
    private static final int NO_RECORD = 1, NOT_PERMITTED = 2, OUT_OF_RANGE = 3;
    private static final int READABLE = 1, WRITABLE = 2, HAS_MIN = 4, HAS_MAX = 8;
    /** Value sizes of the record types INT, VEC3D and STR32. */
    private static final int[] SIZES = {4, 12, 32};

    private final String name;
    private final String address;
    private final int[] developerKey;
    private final long bootTime = System.currentTimeMillis();
    private final Random random = new Random();
    /** Persistent storage records: type, flags, name, description, unit, min, max, default. */
    private final Object[][] records;
    private final byte[][] recordValues;
    /** Last value of each sensor and each configuration, by characteristic. */
    private final Map<Integer, byte[]> values = new HashMap<Integer, byte[]>();
    private final Map<Integer, byte[]> internalStorage = new HashMap<Integer, byte[]>();
    private final Set<Integer> subscribed = new HashSet<Integer>();
    private final int[] faceRolls = new int[FACES];
    private Link link;
    private int softwareMajor = 1;
    private int challenge;
    private boolean authenticated, sleeping, rebooted, muted;
    private int mode, validRolls, totalRolls, rollTime, timesAuthorized, wakeups;
    private long connectedTime, attachTime;
    private byte[] storageReply;
    private int[][] lastAnimation;
    private int[] lastAnimationHeader;

    public StubDie(String name, String address, int[] developerKey) {
        this.name = name;
        this.address = address;
        this.developerKey = developerKey;
        records = new Object[][]{
                {0, READABLE | WRITABLE | HAS_MIN | HAS_MAX, "volume", "Loudness of the die's sounds", "%", 0, 100, 50},
                {1, READABLE | WRITABLE, "offset", "Offset added to accelerometer readouts", "mg", 0, 0, new int[]{0, 0, 0}},
                {2, READABLE | WRITABLE, "owner", "Name of the die's owner", "", 0, 0, "nobody"},
                {0, READABLE, "serial", "Serial number", "", 0, 0, address.hashCode() & 0x7FFFFFFF}};
        recordValues = new byte[records.length][];
        restoreDefaults();
        values.put(0x0207, new byte[]{10, 0, 1});
        values.put(0x0208, new byte[]{10, 0, 1});
        values.put(0x0209, new byte[]{5, 0});
        values.put(0x020a, new byte[]{10, 0});
        faceChange(1);
        touch(0, 0);
        temperature(215);
        battery(1);
        powerMode(0);
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public synchronized void setSoftwareMajor(int major) {
        softwareMajor = major;
    }

    /** A transport connected. */
    public synchronized void attach(Link link) {
        this.link = link;
        subscribed.clear();
        authenticated = sleeping = rebooted = false;
        attachTime = System.currentTimeMillis();
        wakeups++;
    }

    /** The transport is gone. */
    public synchronized void detach() {
        if (link != null) {
            connectedTime += System.currentTimeMillis() - attachTime;
        }
        link = null;
        subscribed.clear();
        authenticated = false;
    }

    public synchronized void read(int uuid) {
        if (muted) {
            return;
        }
        byte[] body;
        switch (uuid) {
            case CHALLENGE:
                challenge = random.nextInt();
                authenticated = false;
                body = le(4).putInt(challenge).array();
                break;
            case AUTH_STATUS:
                body = new byte[]{(byte) (authenticated ? 2 : 1)};
                break;
            case SYSTEM_INFORMATION:
                long mac = Long.parseLong(address.replace(":", ""), 16);
                body = le(29).putInt((int) (mac >>> 32)).putInt((int) mac).putInt(name.hashCode()).putInt(0)
                        .put((byte) softwareMajor).put((byte) 0).putShort((short) 1).put((byte) 1).put((byte) 0)
                        .put((byte) LEDS).put((byte) FACES).put((byte) FPS)
                        .putShort((short) 1).putShort(internalStorage.get(BRAND)[0]).array();
                break;
            case STATISTICS:
                ByteBuffer b = le(4 * (8 + FACES)).putInt(validRolls).putInt(totalRolls)
                        .putInt((int) ((connectedTime + System.currentTimeMillis() - attachTime) / 1000))
                        .putInt(timesAuthorized).putInt(rollTime).putInt(0).putInt(0);
                for (int rolls : faceRolls) {
                    b.putInt(rolls);
                }
                body = b.putInt(wakeups).array();
                break;
            case STORAGE:
                body = storageReply;
                break;
            default:
                body = values.get(uuid);
        }
        link.readResponse(uuid, body == null ? NOT_READABLE : 0, body == null ? new byte[0] : body);
    }

    public synchronized void write(int uuid, byte[] body) {
        if (muted) {
            return;
        }
        int status = 0;
        switch (uuid) {
            case KEY:
                status = body.length == 8 ? 0 : BAD_LENGTH;
                authenticated = status == 0;
                for (int i = 0; i < 8 && authenticated; i++) {
                    int sum = i;
                    for (int j = 0; j < 8; j++) {
                        sum += (2 * ((i * j + i + j) & 0x7F) + 1) * (developerKey[j] & 0xFF);
                    }
                    for (int m = 0; m < 4; m++) {
                        sum += (2 * ((i + 3 * m) & 0x7F) + 1) * ((challenge >>> (8 * m)) & 0xFF);
                    }
                    int mixed = (sum * 167) & 0xFF;
                    authenticated = (body[i] & 0xFF) == (mixed ^ (mixed >>> 3));
                }
                timesAuthorized += authenticated ? 1 : 0;
                break;
            case MODE:
                status = body.length == 1 && (body[0] == 0 || body[0] == 1) ? 0 : BAD_LENGTH;
                if (status == 0) {
                    mode = body[0];
                }
                break;
            case SLEEP:
                sleeping = true;
                break;
            case REBOOT:
                rebooted = true;
                break;
            case LED:
                status = animate(body);
                break;
            case STORAGE:
                storageReply = body[0] < 2 ? internalStorage(body) : persistentStorage(body);
                status = storageReply == null ? NOT_WRITABLE : 0;
                break;
            // the magnetometer, accelerometer, proximity and orientation configurations
            case 0x0207:
            case 0x0208:
            case 0x0209:
            case 0x020a:
                status = body.length == values.get(uuid).length ? 0 : BAD_LENGTH;
                if (status == 0) {
                    values.put(uuid, body);
                }
                break;
            default:
                status = NOT_WRITABLE;
        }
        link.writeResponse(uuid, status);
        if (status == 0 && uuid == LED) {
            event(LED, ByteBuffer.wrap(body));
        }
        if (uuid == SLEEP || uuid == REBOOT) {
            goAway();
        }
    }

    public synchronized void setNotify(int uuid, boolean on) {
        if (muted) {
            return;
        }
        boolean notifiable = (uuid >= ROLL && uuid <= LED) || uuid == POWER_MODE || uuid == BATTERY;
        if (notifiable && on) {
            subscribed.add(uuid);
        } else {
            subscribed.remove(uuid);
        }
        link.notifyResponse(uuid, notifiable ? 0 : NOT_SUPPORTED);
    }

    public synchronized void roll(int face, int duration, int flags) {
        totalRolls++;
        validRolls += flags == 0 ? 1 : 0;
        faceRolls[face - 1]++;
        rollTime += duration;
        event(ROLL, stamped(4).putShort((short) duration).put((byte) flags).put((byte) face));
    }

    public synchronized void faceChange(int face) {
        event(FACE, stamped(1).put((byte) face));
    }

    public synchronized void tap(int x, int y, int z) {
        event(TAP, stamped(6).putShort((short) x).putShort((short) y).putShort((short) z));
    }

    public synchronized void touch(int stateMask, int changeMask) {
        event(TOUCH, stamped(8).putInt(stateMask).putInt(changeMask));
    }

    public synchronized void temperature(int tenths) {
        event(TEMPERATURE, stamped(2).putShort((short) tenths));
    }

    public synchronized void battery(int state) {
        event(BATTERY, stamped(1).put((byte) state));
    }

    public synchronized void powerMode(int mode) {
        event(POWER_MODE, stamped(1).put((byte) mode));
    }

    public synchronized void proximity(int[] perFace) {
        ByteBuffer b = stamped(FACES);
        for (int value : perFace) {
            b.put((byte) value);
        }
        event(PROXIMITY, b);
    }

    public synchronized void accelerometer(int x, int y, int z) {
        event(ACCELEROMETER, stamped(7).put((byte) 1).putShort((short) x).putShort((short) y).putShort((short) z));
    }

    public synchronized void magnetometer(int x, int y, int z) {
        event(MAGNETOMETER, stamped(7).put((byte) 1).putShort((short) x).putShort((short) y).putShort((short) z));
    }

    public synchronized void orientation(int roll, int pitch, int yaw) {
        event(ORIENTATION, stamped(6).putShort((short) roll).putShort((short) pitch).putShort((short) yaw));
    }

    /** The link is lost. */
    public synchronized void goAway() {
        Link gone = link;
        detach();
        if (gone != null) {
            gone.dropLink();
        }
    }

    /** The firmware hangs: it stays linked but answers nothing more. */
    public synchronized void mute() {
        muted = true;
    }

    public synchronized int getMode() {
        return mode;
    }

    /** @return rows {type, r, g, b, frames} of every sequence of the last LED animation */
    public synchronized int[][] getLastAnimation() {
        return lastAnimation;
    }

    /** @return {id, priority, repeat, LED mask of the first sequence} of the last LED animation */
    public synchronized int[] getLastAnimationHeader() {
        return lastAnimationHeader;
    }

    public synchronized boolean isSleeping() {
        return sleeping;
    }

    public synchronized boolean isRebooted() {
        return rebooted;
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private ByteBuffer stamped(int size) {
        return le(4 + size).putInt((int) (System.currentTimeMillis() - bootTime));
    }

    /** Keeps the value and sends it while its characteristic is subscribed. */
    private void event(int uuid, ByteBuffer body) {
        values.put(uuid, body.array());
        if (link != null && subscribed.contains(uuid)) {
            link.notification(uuid, body.array());
        }
    }

    private int animate(byte[] body) {
        ByteBuffer b = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
        List<int[]> keyframes = new ArrayList<int[]>();
        try {
            int[] header = {b.getInt(), b.get() & 0xFF, b.get() & 0xFF, 0};
            for (int s = 0, sequences = b.get() & 0xFF; s < sequences; s++) {
                int ledMask = b.getInt();
                header[3] = s == 0 ? ledMask : header[3];
                for (int k = b.get() & 0xFF; k > 0; k--) {
                    keyframes.add(new int[]{b.get() & 0xFF, b.get() & 0xFF, b.get() & 0xFF, b.get() & 0xFF,
                            b.getShort() & 0xFFFF});
                }
            }
            if (b.hasRemaining()) {
                return BAD_LENGTH;
            }
            lastAnimationHeader = header;
            lastAnimation = keyframes.toArray(new int[0][]);
            return 0;
        } catch (BufferUnderflowException e) {
            return BAD_LENGTH;
        }
    }

    /**
     * Request [op 0 read, 1 write][type, 2 bytes][payload]; reply [0][type][payload of a read]. A
     * write keeps a payload of the kept size (a sensor calibration: any number of ints) and a
     * validation level of 1 to 3; else it fails.
     */
    private byte[] internalStorage(byte[] request) {
        int type = (request[1] & 0xFF) | (request[2] & 0xFF) << 8;
        byte[] payload = Arrays.copyOfRange(request, 3, request.length);
        byte[] kept = internalStorage.get(type);
        byte[] reply = {0, request[1], request[2]};
        if (request[0] == 0 && kept != null) {
            return ByteBuffer.allocate(3 + kept.length).put(reply).put(kept).array();
        }
        if (request[0] == 1 && type == 0) {
            restoreDefaults();
            return reply;
        }
        boolean ints = (type == ACCELEROMETER_CALIBRATION || type == MAGNETOMETER_CALIBRATION) && payload.length % 4 == 0;
        if (request[0] == 1 && kept != null && payload.length > 0 && (payload.length == kept.length || ints)
                && (type != VALIDATION_LEVEL || (payload[0] >= 1 && payload[0] <= 3))) {
            internalStorage.put(type, payload);
            return reply;
        }
        return null;
    }

    /** Request [op 3, 5 or 7][handle, 2 bytes][value]; reply [op + 1][status][handle][content]. */
    private byte[] persistentStorage(byte[] request) {
        int op = request[0];
        if (op != 3 && op != 5 && op != 7) {
            return null;
        }
        int handle = (request[1] & 0xFF) | (request[2] & 0xFF) << 8;
        Object[] record = handle < records.length ? records[handle] : null;
        int status = record == null ? NO_RECORD : 0;
        byte[] content = new byte[0];
        if (record != null && op == 3) {
            int type = (Integer) record[0];
            content = le(106 + SIZES[type]).put((byte) type).put((byte) (int) (Integer) record[1])
                    .put(text(record[2], 24)).put(text(record[3], 64)).put(text(record[4], 8))
                    .putInt((Integer) record[5]).putInt((Integer) record[6]).put(encode(record[7])).array();
        } else if (record != null && op == 5) {
            status = ((Integer) record[1] & READABLE) != 0 ? 0 : NOT_PERMITTED;
            content = status == 0 ? recordValues[handle] : content;
        } else if (record != null) {
            status = setRecord(handle, Arrays.copyOfRange(request, 3, request.length));
        }
        return le(4 + content.length).put((byte) (op + 1)).put((byte) status).putShort((short) handle).put(content).array();
    }

    private int setRecord(int handle, byte[] value) {
        int type = (Integer) records[handle][0], flags = (Integer) records[handle][1];
        if ((flags & WRITABLE) == 0) {
            return NOT_PERMITTED;
        }
        if (value.length != SIZES[type]) {
            return OUT_OF_RANGE;
        }
        ByteBuffer b = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
        while (type != 2 && b.hasRemaining()) {
            int v = b.getInt();
            if (((flags & HAS_MIN) != 0 && v < (Integer) records[handle][5])
                    || ((flags & HAS_MAX) != 0 && v > (Integer) records[handle][6])) {
                return OUT_OF_RANGE;
            }
        }
        recordValues[handle] = value;
        return 0;
    }

    private void restoreDefaults() {
        internalStorage.put(NAME, text(name, 32));
        internalStorage.put(VALIDATION_LEVEL, new byte[]{1});
        internalStorage.put(END_ANIMATION, new byte[]{0});
        internalStorage.put(BRAND, new byte[]{1});
        internalStorage.put(ACCELEROMETER_CALIBRATION, new byte[12]);
        internalStorage.put(MAGNETOMETER_CALIBRATION, new byte[12]);
        // calibrations are laid out as the SDK's ArrayValue lays them: big-endian ints; LEDs at full scale
        ByteBuffer ledCalibration = ByteBuffer.allocate(4 * 3 * LEDS);
        while (ledCalibration.hasRemaining()) {
            ledCalibration.putInt(255);
        }
        internalStorage.put(LED_CALIBRATION, ledCalibration.array());
        for (int i = 0; i < records.length; i++) {
            recordValues[i] = encode(records[i][7]);
        }
    }

    private static byte[] text(Object s, int size) {
        return Arrays.copyOf(((String) s).getBytes(), size);
    }

    private static byte[] encode(Object value) {
        if (value instanceof String) {
            return text(value, 32);
        }
        int[] ints = value instanceof int[] ? (int[]) value : new int[]{(Integer) value};
        ByteBuffer b = le(4 * ints.length);
        for (int i : ints) {
            b.putInt(i);
        }
        return b.array();
    }
}
