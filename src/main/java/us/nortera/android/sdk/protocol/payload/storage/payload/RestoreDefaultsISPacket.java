/*
 * Asks the die to reset its internal storage to defaults and reports the outcome. The response
 * payload is not parsed: the CREATOR records the status and fromBytes ignores the data.
 * handleReadResponse therefore decides purely on ISStatus, and getData defers to the parent's
 * body.
 */
package us.nortera.android.sdk.protocol.payload.storage.payload;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceControllerNotifier;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.protocol.InternalStoragePacketFactory;
import us.nortera.android.sdk.protocol.payload.storage.InternalStoragePacket;

/**
 * The Internal Storage Restore Defaults Packet. This packet is used to reset
 * the Dice back to its default settings.
 */
public class RestoreDefaultsISPacket extends InternalStoragePacket
{
	private static String TAG = RestoreDefaultsISPacket.class.getSimpleName();

	/**
	 * Only the status matters here; fromBytes is called the same way as in the other factories and
	 * parses nothing.
	 */
	public static final InternalStoragePacketFactory<RestoreDefaultsISPacket> CREATOR = new InternalStoragePacketFactory<RestoreDefaultsISPacket>()
	{
		@Override
		public RestoreDefaultsISPacket readPacket(Die die, byte[] data, int ISStatus)
		{
			RestoreDefaultsISPacket packet = new RestoreDefaultsISPacket(ISStatus);

			packet.fromBytes(die, data);

			return packet;
		}
	};

	// ---- Data ----

	// 0 on success
	public int ISStatus;

	public RestoreDefaultsISPacket()
	{

	}

	public RestoreDefaultsISPacket(int ISStatus)
	{
		this.ISStatus = ISStatus;
	}

	/** Reports to DiceController through Notifier */
	@Override
	public void handleReadResponse(Die die)
	{
		// Both branches pass 0 as the second argument, to the restored and the failure
		// notifications alike.
		if (ISStatus == 0)
		{
			DiceControllerNotifier.notifyDiceResponseListenersRestored(die, 0);
		}
		else
		{
			DiceControllerNotifier.notifyISFailOperation(die, 0);
		}
	}

	@Override
	public ByteBuffer fromBytes(Die die, byte[] data)
	{
		// Returning null means no payload was parsed; the data argument is not read.
		return null;
	}

	@Override
	public ByteBuffer getData()
	{
		return super.getData();
	}

}
