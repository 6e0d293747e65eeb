/*
 * Builds the write request for one persistent storage record and parses its reply. The
 * two-argument constructor makes the outgoing packet, and its getData is the handle followed by
 * the value's bytes. CREATOR.readPacket makes the reply packet, whose fromBytes sets the status
 * and handle that handleReadResponse turns into a written notice or a failed-operation notice.
 */
package us.nortera.android.sdk.protocol.payload.storage.payload;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import us.nortera.android.sdk.DiceControllerNotifier;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.exception.DieCommunicationException;
import us.nortera.android.sdk.protocol.PersistentStoragePacketFactory;
import us.nortera.android.sdk.protocol.payload.storage.StoragePacket;
import us.nortera.android.sdk.protocol.payload.storage.record.Value;

/**
 * Writes the value of one persistent storage record. The request is the handle (2 bytes) and the
 * value's bytes; the reply is the status and the handle.
 */
public class SetValuePSPacket extends StoragePacket
{
	private static String TAG = SetValuePSPacket.class.getSimpleName();

	public static final PersistentStoragePacketFactory<SetValuePSPacket> CREATOR = new PersistentStoragePacketFactory<SetValuePSPacket>()
	{
		@Override
		public SetValuePSPacket readPacket(Die die, byte[] data)
		{
			SetValuePSPacket packet = new SetValuePSPacket();

			packet.fromBytes(die, data);

			return packet;
		}
	};

	// ---- Data ----

	private int handle;

	// null in a reply
	private Value value;

	public SetValuePSPacket()
	{
		handle = 0;
	}

	public SetValuePSPacket(int handle, Value value)
	{
		this.handle = handle;
		this.value = value;
	}

	@Override
	public void handleReadResponse(Die die)
	{
		if (ps_status == 0)
		{
			DiceControllerNotifier.notifyDiceResponseListenersPSValueWritten(die, handle);
		}
		else
		{
			DiceControllerNotifier.notifyDiceResponseListenersPSFailedOperation(die,
					new DieCommunicationException("Record " + handle + " write failed", ps_status));
		}
	}

	@Override
	public ByteBuffer fromBytes(Die die, byte[] data)
	{
		ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		// The status byte is read signed, so 0xFF gives -1; handleReadResponse counts only 0 as
		// success.
		ps_status = buffer.get();
		// Little-endian order with a 0xFFFF mask: bytes 34 12 give handle 0x1234, which is 4660.
		handle = buffer.getShort() & 0xFFFF;
		return buffer;
	}

	@Override
	public ByteBuffer getData()
	{
		// array() returns the value buffer's whole backing array, so all of its capacity is sent:
		// 4 bytes for IntegerValue, 12 for Vector3Value. A reply-side packet has value null, and
		// getData on it would throw NullPointerException.
		byte[] valueBytes = value.getData().array();
		ByteBuffer data = ByteBuffer.allocate(2 + valueBytes.length);
		// The handle is written low byte first, the same order fromBytes reads it in: handle 300
		// (0x012C) goes out as 2C 01.
		data.put((byte) (handle & 0xff));
		data.put((byte) ((handle & 0xff00) >> 8));
		data.put(valueBytes);
		return data;
	}
}
