package us.nortera.android.sdk.protocol;

import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.protocol.basic.DataPacket;

/**
 * Parses a data body into its packet; getInstance gives an empty packet to hand a status to.
 */
public interface DataPacketFactory<PacketType extends DataPacket> {

    PacketType readPacket(Die die, byte[] data);

    PacketType getInstance();
}
