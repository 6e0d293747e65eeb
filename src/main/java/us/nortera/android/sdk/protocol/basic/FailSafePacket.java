/*
 * Carries an unparsed byte array as it is. getData returns those bytes with no opcode or UUID
 * header, and toString dumps them as hex.
 */
package us.nortera.android.sdk.protocol.basic;

import java.nio.ByteBuffer;
import java.util.UUID;

import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.protocol.DicePacketFactory;

public class FailSafePacket extends DicePacket {
    public FailSafePacket(byte[] data) {
        this.data = data;
    }

    public FailSafePacket(byte[] data, byte[] bytesFromWhichCreated) {
        super(bytesFromWhichCreated);
        this.data = data;
    }

    public static final DicePacketFactory<FailSafePacket> CREATOR = new DicePacketFactory<FailSafePacket>() {
        @Override
        public FailSafePacket readPacket(Die die, byte[] data) {
            // The four-argument variant below returns null, so only this form builds a packet.
            return new FailSafePacket(data);
        }

        @Override
        public FailSafePacket readPacket(Die die, byte[] data, UUID uuid, int opcode) {
            return (null);

        }
    };

    protected byte[] data;

    @Override
    public ByteBuffer getData() {
        return ByteBuffer.wrap(data);
    }

    @Override
    public String toString() {
        StringBuilder hex = new StringBuilder("Dice packet: ");
        ByteBuffer buffer = getData();
        // Getting by absolute index leaves the buffer's position untouched, and capacity equals
        // the wrapped array's length.
        for (int byteNumber = 0; byteNumber < buffer.capacity(); ++byteNumber) {
            hex.append(String.format("%#x ", buffer.get(byteNumber)));
        }
        return hex.toString();
    }
}
