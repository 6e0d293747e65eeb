package us.nortera.android.sdk.protocol.payload.storage.payload;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import us.nortera.android.sdk.DiceControllerNotifier;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.exception.DieCommunicationException;
import us.nortera.android.sdk.protocol.PersistentStoragePacketFactory;
import us.nortera.android.sdk.protocol.basic.InvalidPacketException;
import us.nortera.android.sdk.protocol.payload.storage.StoragePacket;
import us.nortera.android.sdk.protocol.payload.storage.record.IntegerValue;
import us.nortera.android.sdk.protocol.payload.storage.record.String32Value;
import us.nortera.android.sdk.protocol.payload.storage.record.Value;
import us.nortera.android.sdk.protocol.payload.storage.record.Vector3;
import us.nortera.android.sdk.protocol.payload.storage.record.Vector3Value;

/**
 * Reads the value of one persistent storage record. The request is the handle (2 bytes); the
 * reply is the status, the handle and the value, laid out by the record's type as its
 * description's default: INT 4 bytes, VEC3D three times 4 bytes, STR32 32 bytes.
 */
public class GetValuePSPacket extends StoragePacket
{
	private static String TAG = GetValuePSPacket.class.getSimpleName();

	public static final PersistentStoragePacketFactory<GetValuePSPacket> CREATOR = new PersistentStoragePacketFactory<GetValuePSPacket>()
	{
		@Override
		public GetValuePSPacket readPacket(Die die, byte[] data)
		{
			GetValuePSPacket packet = new GetValuePSPacket();

			packet.fromBytes(die, data);

			return packet;
		}
	};

	// ---- Data ----

	private int handle;

	// null until a successful reply is parsed
	private Value value;

	public GetValuePSPacket()
	{
		handle = 0;
	}

	public GetValuePSPacket(int handle)
	{
		this.handle = handle;
	}

	@Override
	public void handleReadResponse(Die die)
	{
		if (ps_status == 0)
		{
			DiceControllerNotifier.notifyDiceResponseListenersPSValueRead(die, handle, value);
		}
		else
		{
			DiceControllerNotifier.notifyDiceResponseListenersPSFailedOperation(die,
					new DieCommunicationException("Record " + handle + " read failed", ps_status));
		}
	}

	@Override
	public ByteBuffer fromBytes(Die die, byte[] data)
	{
		ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

		ps_status = buffer.get();
		handle = buffer.getShort() & 0xFFFF;

		if (ps_status == 0)
		{
			// The record's type comes from its description, read by initializePStorageCommunication.
			if (die.valueDescriptions.get(handle) == null)
				throw new InvalidPacketException("PStorage record " + handle + " has no description.");

			switch (die.valueDescriptions.get(handle).getType())
			{
				case PSTORAGE_TYPE_INT:
					value = new IntegerValue(buffer.getInt());
					break;
				case PSTORAGE_TYPE_VEC3D:
					value = new Vector3Value(new Vector3(buffer.getInt(), buffer.getInt(), buffer.getInt()));
					break;
				case PSTORAGE_TYPE_STR32:
					byte[] strBytes = new byte[32];
					buffer.get(strBytes);
					value = new String32Value(nullTerminatedToString(strBytes));
					break;
			}
		}
		return buffer;
	}

	@Override
	public ByteBuffer getData()
	{
		ByteBuffer data = ByteBuffer.allocate(2);
		data.put((byte) (handle & 0xff));
		data.put((byte) ((handle & 0xff00) >> 8));
		return data;
	}
}
