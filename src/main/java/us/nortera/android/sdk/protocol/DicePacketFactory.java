/*
 * Turns raw bytes from a die into a typed packet; SLIPInputStream chooses one factory per opcode.
 */
package us.nortera.android.sdk.protocol;

import java.util.UUID;

import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.protocol.basic.DicePacket;

public interface DicePacketFactory<PacketType extends DicePacket> {

    PacketType readPacket(Die die, byte[] data, UUID serviceUuid, int opcode);

    PacketType readPacket(Die die, byte[] data);

}
