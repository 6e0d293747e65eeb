package us.nortera.android.sdk.protocol;

import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.protocol.payload.storage.StoragePacket;

/**
 * Parses the payload of a persistent storage reply, after its opcode byte.
 */
public interface PersistentStoragePacketFactory<PacketType extends StoragePacket> {

    PacketType readPacket(Die die, byte[] data);
}
