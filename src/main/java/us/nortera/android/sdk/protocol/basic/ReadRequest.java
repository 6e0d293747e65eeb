/*
 * Read request with opcode 3 and no body, so its bytes are just the inherited header, or nothing
 * on LE.
 */
package us.nortera.android.sdk.protocol.basic;

import java.util.UUID;

public class ReadRequest extends DicePacket {
    public ReadRequest(int uuid) {
        setOpcode(3);
        setUUID(uuid);
    }

    public ReadRequest(UUID uuidLE, UUID gattService) {
        setOpcode(3);
        setUuidLE(uuidLE);
        setGattService(gattService);
    }
}
