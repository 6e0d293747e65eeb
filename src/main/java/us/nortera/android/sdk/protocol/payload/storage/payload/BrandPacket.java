/*
 * Reads or writes a single brand byte in the die's internal storage, with 0xff as a "no value"
 * sentinel. The sentinel is the default, and a response with status 0 and empty data keeps it, so
 * handleReadResponse reports a write; a parsed byte is reported as a read. getData follows the
 * same rule and sends either one byte or nothing.
 */
package us.nortera.android.sdk.protocol.payload.storage.payload;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceControllerNotifier;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.protocol.InternalStoragePacketFactory;
import us.nortera.android.sdk.protocol.constants.ISConstants;
import us.nortera.android.sdk.protocol.payload.storage.InternalStoragePacket;

public class BrandPacket extends InternalStoragePacket
{
	private static String TAG = BrandPacket.class.getSimpleName();

	/**
	 * The status is stored before fromBytes because fromBytes parses only when it is 0.
	 */
	public static final InternalStoragePacketFactory<BrandPacket> CREATOR = new InternalStoragePacketFactory<BrandPacket>()
	{
		@Override
		public BrandPacket readPacket(Die die, byte[] data, int ISStatus)
		{
			BrandPacket packet = new BrandPacket(ISStatus);

			packet.fromBytes(die, data);

			return packet;
		}
	};

	// ---- Data ----

	// 0 on sucess
	public int ISStatus;

	// 0xff if write
	private int value = 0xff;

	public BrandPacket()
	{

	}

	public BrandPacket(int ISStatus)
	{
		this.ISStatus = ISStatus;
	}

	/**
	 * Setting value here makes getData send it as the one-byte body.
	 */
	public BrandPacket(byte value)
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
				DiceControllerNotifier.notifyBrandPacetWrite(die);
			}
			else
			{
				DiceControllerNotifier.notifyBrandPacetRead(die,value);
			}
		}
		else
		{
			DiceControllerNotifier.notifyISFailOperation(die, ISConstants.ISTypeBrand);
		}
	}

	@Override
	public ByteBuffer fromBytes(Die die, byte[] data)
	{
		if (ISStatus == 0 && data.length != 0)
		{
			ByteBuffer buffer = ByteBuffer.wrap(data);

			// The mask keeps the result in 0..255, so the byte -3 becomes 253 and a read never
			// yields a negative value.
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
		// Value 7 gives a one-byte buffer holding 0x07, while the sentinel 255 gives an empty
		// buffer.
		if(value != 255)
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
