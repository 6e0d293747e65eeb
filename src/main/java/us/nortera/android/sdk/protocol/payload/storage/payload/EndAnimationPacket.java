/*
 * Reads or writes one end-animation byte in the die's internal storage, using 0xff as the "no
 * value" sentinel. The CREATOR sets the status and then calls fromBytes, which reads a byte only
 * for status 0 with non-empty data. handleReadResponse reports a write while the sentinel is still
 * in place and a read otherwise. getData uses the same test to send either one byte or an empty
 * body.
 */
package us.nortera.android.sdk.protocol.payload.storage.payload;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceControllerNotifier;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.protocol.InternalStoragePacketFactory;
import us.nortera.android.sdk.protocol.constants.ISConstants;
import us.nortera.android.sdk.protocol.payload.storage.InternalStoragePacket;

public class EndAnimationPacket extends InternalStoragePacket
{
	private static String TAG = EndAnimationPacket.class.getSimpleName();

	/**
	 * Order matters here: fromBytes reads ISStatus, so it must be set first.
	 */
	public static final InternalStoragePacketFactory<EndAnimationPacket> CREATOR = new InternalStoragePacketFactory<EndAnimationPacket>()
	{
		@Override
		public EndAnimationPacket readPacket(Die die, byte[] data, int ISStatus)
		{
			EndAnimationPacket packet = new EndAnimationPacket(ISStatus);

			packet.fromBytes(die, data);

			return packet;
		}
	};

	// ---- Data ----

	// 0 on sucess
	public int ISStatus;

	// 0xff if write
	private int value = 0xff;

	public EndAnimationPacket()
	{

	}

	public EndAnimationPacket(int ISStatus)
	{
		this.ISStatus = ISStatus;
	}

	public EndAnimationPacket(byte value)
	{
		this.value = value;
	}

	@Override
	public void handleReadResponse(Die die)
	{
		if (ISStatus == 0)
		{
			if (value == 0xff)
			{
				DiceControllerNotifier.notifyEndAnimationWrite(die);
			}
			else
			{
				DiceControllerNotifier.notifyEndAnimationRead(die,value);
			}
		}
		else
		{
			// A nonzero status is reported with ISTypeEndAnimation, the code this packet passes.
			DiceControllerNotifier.notifyISFailOperation(die, ISConstants.ISTypeEndAnimation);
		}
	}

	@Override
	public ByteBuffer fromBytes(Die die, byte[] data)
	{
		if (ISStatus == 0 && data.length != 0)
		{
			// Only the first byte is consumed; any further bytes stay in the returned buffer for
			// the caller.
			ByteBuffer buffer = ByteBuffer.wrap(data);

			// Now extract the data
			value = buffer.get() & 0xFF;

			return buffer;
		}
		else
			return null;
	}



	@Override
	public ByteBuffer getData()
	{
		ByteBuffer buffer;
		
		// Value 2 yields the single byte 0x02, while 0xff yields a zero-length buffer.
		if(value != 0xff)
		{
			buffer = ByteBuffer.allocate(1);
			buffer.put((byte)value);
		}
		else
		{
			buffer = ByteBuffer.allocate(0);
		}
		return buffer;
	}
}
