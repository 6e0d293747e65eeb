/*
 * Base for the dice protocol's packets. It holds an opcode, a 16-bit short UUID for the classic
 * link, and a full UUID plus GATT service for LE. getData writes the header and fromBytes parses
 * it. Subclasses append a body after the one, or read a body from the buffer the other returns,
 * and override handle to act on a received packet. The static
 * BluetoothManipulator.BluetoothLECheck flag picks which header form applies.
 */
package us.nortera.android.sdk.protocol.basic;

import java.nio.ByteBuffer;
import java.util.UUID;

import us.nortera.android.sdk.BluetoothManipulator;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.SDKLog;

public abstract class DicePacket {
    private static String TAG = DicePacket.class.getSimpleName();
    private int opcode;
    private int uuid;
    private UUID uuidLE = null ;
    private UUID gattService = null;

    protected boolean invalid = false;

    private byte[] rawBytes;

    DicePacket() { }

    DicePacket(byte[] bytesFromWhichCreated) {
        rawBytes = bytesFromWhichCreated;
    }

    public void setOpcode(int opcode) {
        this.opcode = opcode;
    }

    public int getOpcode() {
        return opcode;
    }

    public void setUUID(int uuid) {
        this.uuid = uuid;
    }

    public int getUUID() {
        return uuid;
    }

    public UUID getUuidLE() {
        return uuidLE;
    }

    public void setUuidLE(UUID uuidLE) {
        this.uuidLE =uuidLE;
    }

    public UUID getGattService() { return (gattService); }

    public void setGattService(UUID gattService) { this.gattService = gattService; }

    public byte[] getRawData() {
        return rawBytes;
    }

    public void setRawData(byte[] bytesFromWhichCreated) {
        rawBytes = bytesFromWhichCreated;
    }

    public ByteBuffer getData() {
        ByteBuffer result;

        // On LE the characteristic is addressed by UUID, so no header bytes are written.
        if (BluetoothManipulator.BluetoothLECheck) {
            result = ByteBuffer.allocate(0);
        } else {
            result = ByteBuffer.allocate(3);
            result.put((byte) opcode);

            // The short UUID goes low byte first, so 0x1234 gives 0x34 then 0x12. The position is
            // left at 3, so subclasses rewind or use array().
            result.put((byte) (uuid&0x00FF));
            result.put((byte) ((uuid&0xFF00) >> 8));
        }

        return (result);
    }

    /**
     * Example: most significant bits 0x00001234xxxxxxxx give 0x1234.
     */
    public short getUUIDLEAsByte(UUID uuid) {
        ByteBuffer bb = ByteBuffer.allocate(64);

        bb.putLong(uuid.getMostSignificantBits());

        // Bytes 2 and 3 of the most significant bits hold the short UUID
        int high = bb.get(2);
        int low = bb.get(3) & 0xFF;

        return (short)(high * 256 + low);
    }

    public boolean isEqualToUUID(short shortUuid, UUID uuidLE) {
        return getUUIDLEAsByte(uuidLE) == shortUuid;
    }

    /**
     * Reads the opcode, then the short UUID low byte first, and returns the buffer positioned at
     * the body. Fewer than 3 bytes throws BufferUnderflowException, which the subclass factories
     * catch.
     */
    ByteBuffer fromBytes(Die die, byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);

        setOpcode(buffer.get());
        setUUID((buffer.get() & 0xFF) | ((buffer.get() & 0xFF) << 8));
        return buffer;
    }

    public void handle(Die die) {
        SDKLog.d(TAG, "handle - invalid packet");
    }
}
