/*
 * Decodes the system-information reply a die sends during authentication, stores every decoded
 * field on the Die, and then accepts or rejects the connection. CREATOR parses raw bytes through
 * fromBytes. handleReadResponse needs that parse first, because it reads softwareVersion. Both
 * outcomes end by calling DiceController.disableAuthTimerConditionally and notifying connection
 * listeners.
 */
package us.nortera.android.sdk.protocol.payload.auth.info;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceController;
import us.nortera.android.sdk.DiceControllerNotifier;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.SDKLog;
import us.nortera.android.sdk.exception.AuthenticationException;
import us.nortera.android.sdk.exception.UnsupportedSoftwareVersion;
import us.nortera.android.sdk.protocol.DataPacketFactory;
import us.nortera.android.sdk.protocol.basic.DataPacket;
import us.nortera.android.sdk.responsedata.HardwareVersion;
import us.nortera.android.sdk.responsedata.SoftwareVersion;

public class SystemInformationPacket extends DataPacket {
    private static final String TAG = SystemInformationPacket.class.getSimpleName();


    /**
     * readPacket parses at once, whereas getInstance returns a packet whose uid is all zeros and
     * whose softwareVersion is null until fromBytes runs.
     */
    public static final DataPacketFactory<SystemInformationPacket> CREATOR = new DataPacketFactory<SystemInformationPacket>() {
        @Override
        public SystemInformationPacket readPacket(Die d, byte[] data) {
            SystemInformationPacket mySystemInformationPacket = new SystemInformationPacket();
            mySystemInformationPacket.fromBytes(d, data);
            return mySystemInformationPacket;
        }

        @Override
        public SystemInformationPacket getInstance() {
            return new SystemInformationPacket();
        }
    };

    /**
     * Each constant is a single bit, 0 through 7, so modules combine with | and test with &; for
     * example BATTERY | LED is 0x09.
     */
    public class Module {
        public static final int BATTERY = (1 << 0);
        public static final int CAPACITY = (1 << 1);
        public static final int I2C = (1 << 2);
        public static final int LED = (1 << 3);
        public static final int ACCELEROMETER = (1 << 4);
        public static final int MAGNETOMETER = (1 << 5);
        public static final int BLUETOOTH = (1 << 6);
        public static final int RADIO = (1 << 7);
    }

    private int[] uid;
    private int dieStatus;
    private SoftwareVersion softwareVersion;
    private HardwareVersion hardwareVersion;
    private int ledCount;
    private int faceCount;
    private int anim_fps;
    private long model;

    private int brand = 0;

    public SystemInformationPacket() {
        this.uid = new int[3];
    }

    @Override
    public ByteBuffer fromBytes(Die d, byte[] data) {
        // ByteBuffer.wrap reads big-endian, so each 32-bit field goes through Integer.reverseBytes
        // to get the die's little-endian order. The part before the try spans 25 bytes (12 uid, 4
        // status, 4 software, 2 hardware, 3 counts), and a payload shorter than that throws out of
        // this method.
        ByteBuffer buf = ByteBuffer.wrap(data);
        // Example: bytes 01 00 00 00 read as 0x01000000, which reverses to 1.
        this.uid[0] = Integer.reverseBytes(buf.getInt());
        this.uid[1] = Integer.reverseBytes(buf.getInt());
        this.uid[2] = Integer.reverseBytes(buf.getInt());
        this.dieStatus = Integer.reverseBytes(buf.getInt());
        // Java evaluates arguments left to right, so the four get calls consume bytes in wire
        // order; the last two form an unsigned little-endian value, so bytes 34 12 give 0x1234.
        this.softwareVersion = new SoftwareVersion(buf.get(), buf.get(), (buf.get() & 0xFF) | ((buf.get() & 0xFF) << 8));
        this.hardwareVersion = new HardwareVersion(buf.get(), buf.get());
        // The 0xFF mask keeps the counts unsigned, so byte 0xFF reads as 255, not -1.
        this.ledCount = buf.get() & 0xFF;
        this.faceCount = buf.get() & 0xFF;
        this.anim_fps = buf.get() & 0xFF;
        // A short payload throws BufferUnderflowException, caught here. If only the model bytes
        // are present, the model read is kept.
        this.model=1;
        try{
            // Model and brand are optional; fall back to defaults when absent
            this.model =Short.reverseBytes(buf.getShort());
            this.brand =Short.reverseBytes(buf.getShort());
        }catch (Exception e){
            this.brand = 0;
        }
        return buf;
    }

    @Override
    public void handleReadResponse(Die d, int statusCode) {
        // Fields are stored on the die before the version check, so they remain set even when the
        // die is then rejected.
        if (statusCode == 0) {
            d.setLedCount(this.ledCount);
            d.setSoftwareVersion(this.softwareVersion);
            d.setHardwareVersion(this.hardwareVersion);
            d.setFaceCount(this.faceCount);
            d.setAnimFps(this.anim_fps);
            d.setUID(this.uid);
            d.setStatus(this.dieStatus);
            d.setModelNumber(this.model);
            d.setBrand(this.brand);
            // Only major versions are compared. If the supported major is 3, a die reporting 2 or
            // 3 passes and one reporting 4 fails.
            boolean svmatch = DiceController.getMaxSupportedMajorSoftwareVersion().getMajor() >= this.softwareVersion.getMajor();
            if (svmatch) {
                SDKLog.d(TAG, "AUTH Die " + d.getAddress() + ", authenticated OK!");
                DiceController.markDieAsAuthenticated(d);
                DiceController.disableAuthTimerConditionally();
                DiceControllerNotifier.notifyConnectionListenersConnectionEstabilished(d);
            } else {
                // For an unsupported version the die is marked failed and killed, and listeners
                // receive the reported version in an UnsupportedSoftwareVersion.
                SDKLog.e(TAG, "AUTH Die " + d.getAddress() + ", failed to authenticate!");
                DiceController.markDieAsFailure(d);
                DiceController.kill(d);
                DiceController.disableAuthTimerConditionally();
                DiceControllerNotifier.notifyConnectionListenersConnectionFailed(d, new UnsupportedSoftwareVersion(d, this.softwareVersion));
            }
        } else {
            // A non-zero status stores no fields and reports the raw status code in an
            // AuthenticationException.
            SDKLog.e(TAG, "AUTH Die " + d.getAddress() + ", failed to authenticate!");
            DiceController.markDieAsFailure(d);
            DiceController.kill(d);
            DiceController.disableAuthTimerConditionally();
            DiceControllerNotifier.notifyConnectionListenersConnectionFailed(d, new AuthenticationException("Die " + d.getAddress() + "has failed to authenticate: Status: " + statusCode));
        }
    }
}
