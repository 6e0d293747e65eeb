/*
 * Stands in for a persistent storage reply whose opcode is not known. readPacket ignores the
 * payload, and handleReadResponse reports the error status PS_STAT_ERR to the listeners as invalid
 * storage communication.
 */
package us.nortera.android.sdk.protocol.payload.storage.payload;

import us.nortera.android.sdk.DiceControllerNotifier;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.protocol.PersistentStoragePacketFactory;
import us.nortera.android.sdk.protocol.payload.storage.StoragePacket;
import us.nortera.android.sdk.protocol.payload.storage.StorageRequestPacket;

/**
 * Persistent storage reply with an unknown opcode: reported as invalid communication.
 */
public class FailSafePSPacket extends StoragePacket
{
	public static final PersistentStoragePacketFactory<FailSafePSPacket> CREATOR = new PersistentStoragePacketFactory<FailSafePSPacket>()
	{
		@Override
		public FailSafePSPacket readPacket(Die die, byte[] data)
		{
			// The bytes are never parsed, so a payload of any length, even an empty one, is
			// accepted.
			return new FailSafePSPacket();
		}
	};

	@Override
	public void handleReadResponse(Die die)
	{
		DiceControllerNotifier.notifyDiceResponseListenersInvaildPSCommunication(die, StorageRequestPacket.PS_STAT_ERR);
	}
}
