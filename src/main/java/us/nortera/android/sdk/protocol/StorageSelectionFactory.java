/*
 * Creates storage selection packets, either empty through getInstance or decoded from a die's raw
 * bytes.
 */
package us.nortera.android.sdk.protocol;

import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.protocol.payload.storage.StoragePacketSelection;

public interface StorageSelectionFactory<PacketType extends StoragePacketSelection> {

	public PacketType getInstance();

	public PacketType readPacket(Die die, byte[] data);
	
}
