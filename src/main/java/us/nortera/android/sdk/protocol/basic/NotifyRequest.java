/*
 * Builds a subscribe or unsubscribe request with opcode 5: the base header followed by one flag
 * byte, 1 to subscribe and 0 to unsubscribe.
 */
package us.nortera.android.sdk.protocol.basic;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.UUID;

public class NotifyRequest extends DicePacket {
    boolean subscribe;

    public NotifyRequest(int uuid, boolean subscribe) {
        setOpcode(5);
        setUUID(uuid);
        this.subscribe = subscribe;
    }

    public NotifyRequest(UUID uuidLE, UUID gattService, boolean subscribe) {
        setOpcode(5);
        setUuidLE(uuidLE);
        this.setGattService(gattService);
        this.subscribe = subscribe;
    }

    @Override
    public ByteBuffer getData() {
        ByteBuffer parent = super.getData();
        ((Buffer) parent).rewind();
        ByteBuffer result = ByteBuffer.allocate(parent.capacity() + 1);
        // array() copies the whole backing array whatever the position. For example, short UUID
        // 0x1234 with subscribe gives 05 34 12 01, and on LE just 01.
        result.put(parent.array());
        result.put((byte) (subscribe ? 1 : 0));
        return (result);
    }
}
