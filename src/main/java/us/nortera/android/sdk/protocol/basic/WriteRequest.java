/*
 * Write request with opcode 1: the base header followed by the serialised bytes of the carried
 * data packet, or on LE the data packet's bytes alone.
 */
package us.nortera.android.sdk.protocol.basic;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.UUID;

public class WriteRequest extends DicePacket {
    DataPacket data;

    public WriteRequest(int uuid, DataPacket data) {
        setOpcode(0x01);
        setUUID(uuid);
        this.data = data;
    }

    public WriteRequest(UUID uuidLE, UUID gattService, DataPacket data) {
        setOpcode(0x01);
        setUuidLE(uuidLE);
        this.setGattService(gattService);
        this.data = data;
    }

    @Override
    public ByteBuffer getData() {
        ByteBuffer parent = super.getData();
        ((Buffer) parent).rewind();
        ByteBuffer byteData = data.getData();
        // Sized by capacity because array() copies whole backing arrays. For example, short UUID
        // 0x0102 with a 2-byte payload gives 01 02 01 p0 p1.
        ByteBuffer result = ByteBuffer.allocate(parent.capacity() + byteData.capacity());
        result.put(parent.array());
        result.put(byteData.array());
        return result;
    }
}
