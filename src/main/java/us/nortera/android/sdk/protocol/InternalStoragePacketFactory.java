package us.nortera.android.sdk.protocol;

import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.protocol.payload.storage.InternalStoragePacket;

public interface InternalStoragePacketFactory<PacketType extends InternalStoragePacket> {
	/**
	 * The reply's status byte arrives in status, separately from data.
	 */
	public PacketType readPacket(Die die, byte[] data, int status);
}
