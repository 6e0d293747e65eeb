/*
 * Walks the die's persistent storage record descriptions one handle at a time. Each outgoing
 * packet sends a two-byte handle. Each response is parsed by fromBytes into a
 * PStorageRecordDescription, which is stored in die.valueDescriptions under its handle, and
 * handleReadResponse then sends a new request for handle + 1. The walk stops at the first response
 * with a nonzero status, which triggers the persistent-storage-initialized notification. The
 * status lives in the inherited ps_status field, which fromBytes sets and handleReadResponse
 * reads.
 */
package us.nortera.android.sdk.protocol.payload.storage.payload;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.BluetoothManipulator;
import us.nortera.android.sdk.DiceController;
import us.nortera.android.sdk.DiceControllerNotifier;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.protocol.PersistentStoragePacketFactory;
import us.nortera.android.sdk.protocol.basic.InvalidPacketException;
import us.nortera.android.sdk.protocol.basic.WriteRequest;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.protocol.constants.UUIDs;
import us.nortera.android.sdk.protocol.payload.storage.StoragePacket;
import us.nortera.android.sdk.protocol.payload.storage.StorageRequestPacket;
import us.nortera.android.sdk.protocol.payload.storage.StorageRequestPacketSelection;
import us.nortera.android.sdk.protocol.payload.storage.record.IntegerValue;
import us.nortera.android.sdk.protocol.payload.storage.record.PStorageRecordDescription;
import us.nortera.android.sdk.protocol.payload.storage.record.String32Value;
import us.nortera.android.sdk.protocol.payload.storage.record.Vector3;
import us.nortera.android.sdk.protocol.payload.storage.record.Vector3Value;

public class GetDescriptionPSPacket extends StoragePacket
{
	private static String TAG = GetDescriptionPSPacket.class.getSimpleName();

	/**
	 * Unlike the internal storage factories, this one is given no status, because fromBytes reads
	 * it from the first byte.
	 */
	public static final PersistentStoragePacketFactory<GetDescriptionPSPacket> CREATOR = new PersistentStoragePacketFactory<GetDescriptionPSPacket>()
	{
		@Override
		public GetDescriptionPSPacket readPacket(Die die, byte[] data)
		{
			GetDescriptionPSPacket packet = new GetDescriptionPSPacket();

			packet.fromBytes(die, data);

			return packet;
		}
	};

	// ---- Data ----

	private int handle;

	/**
	 * Handle 0 is where the walk starts.
	 */
	public GetDescriptionPSPacket()
	{
		handle = 0;
	}

	public GetDescriptionPSPacket(int handle)
	{
		this.handle = handle;
	}

	@Override
	public void handleReadResponse(Die die)
	{
		// Each success chains exactly one follow-up request, so descriptions arrive in handle
		// order. BluetoothLECheck picks between the two WriteRequest forms, the second of which
		// names a characteristic and the config service.
		if (ps_status == 0)
		{
			// loop around to get next description
			if(!BluetoothManipulator.BluetoothLECheck)
				DiceController.sendPacket(
						new WriteRequest(UUIDs.PersistentStorage,new StorageRequestPacketSelection( new StorageRequestPacket(3,new GetDescriptionPSPacket(handle + 1)))),die);
			else
				DiceController.sendPacket(
						new WriteRequest(UUIDs.kCharacteristicPersistentStorage,UUIDs.ServiceConfigUUID,new StorageRequestPacketSelection( new StorageRequestPacket(3,new GetDescriptionPSPacket(handle + 1)))),die);
		}
		else
		{
			// we are done
			DiceControllerNotifier.notifyDiceResponseListenersPersistentStorageInitialized(die);
		}
	}

	@Override
	public ByteBuffer fromBytes(Die die, byte[] data)
	{
		ByteBuffer buffer = ByteBuffer.wrap(data);

		// The status byte comes first; when it is nonzero the rest is ignored and the buffer is
		// returned positioned just after it.
		ps_status = buffer.get();

		if (ps_status == 0)
		{
			// The handle is two bytes, low byte first, so bytes 0x05 0x01 give 0x0105 = 261.
			handle = (buffer.get() & 0xFF) | ((buffer.get() & 0xFF) << 8);

			Constants.PStorageType type = Constants.PStorageType.getType(buffer.get());

			// flags comes from a signed byte, so values above 0x7f become negative ints.
			int flags = buffer.get();

			// The name, description and unit fields have fixed widths of 24, 64 and 8 bytes. Each
			// is read in full whatever its text length, which keeps the later fields at fixed
			// offsets; nullTerminatedToString then turns each into a String.
			byte[] namebytes = new byte[24];
			for (int i = 0; i < 24; i++)
				namebytes[i] = buffer.get();

			String name = nullTerminatedToString(namebytes);

			byte[] descbytes = new byte[64];
			for (int i = 0; i < 64; i++)
				descbytes[i] = buffer.get();

			String description = nullTerminatedToString(descbytes);

			byte[] unitbytes = new byte[8];
			for (int i = 0; i < 8; i++)
				unitbytes[i] = buffer.get();

			String unit = nullTerminatedToString(unitbytes);


			// min and max are 32-bit little-endian values, so bytes 0x10 0x27 0x00 0x00 give
			// 10000.
			int min = (buffer.get() & 0xFF);
			min |= ((buffer.get() & 0xFF) << 8);
			min |= ((buffer.get() & 0xFF) << 16);
			min |= ((buffer.get() & 0xFF) << 24);

			int max = (buffer.get() & 0xFF);
			max |= ((buffer.get() & 0xFF) << 8);
			max |= ((buffer.get() & 0xFF) << 16);
			max |= ((buffer.get() & 0xFF) << 24);


			// The default value that follows depends on the type: four bytes for an integer,
			// twelve for a three-component vector, and 32 for a string.
			switch (type)
			{
				case PSTORAGE_TYPE_INT:
					int defaultValue = (buffer.get() & 0xFF);
					defaultValue |= ((buffer.get() & 0xFF) << 8);
					defaultValue |= ((buffer.get() & 0xFF) << 16);
					defaultValue |= ((buffer.get() & 0xFF) << 24);

					PStorageRecordDescription<IntegerValue> idata = new PStorageRecordDescription<IntegerValue>(handle, type, flags, name, description, unit, min, max, new IntegerValue(defaultValue));

					die.valueDescriptions.put(handle,idata);

					break;
				case PSTORAGE_TYPE_VEC3D:
					Vector3 v = new Vector3();

					v.x =(buffer.get() & 0xFF);
					v.x |= ((buffer.get() & 0xFF) << 8);
					v.x |= ((buffer.get() & 0xFF) << 16);
					v.x |= ((buffer.get() & 0xFF) << 24);

					v.y =(buffer.get() & 0xFF);
					v.y |= ((buffer.get() & 0xFF) << 8);
					v.y |= ((buffer.get() & 0xFF) << 16);
					v.y |= ((buffer.get() & 0xFF) << 24);

					v.z =(buffer.get() & 0xFF);
					v.z |= ((buffer.get() & 0xFF) << 8);
					v.z |= ((buffer.get() & 0xFF) << 16);
					v.z |= ((buffer.get() & 0xFF) << 24);

					PStorageRecordDescription<Vector3Value> vdata = new PStorageRecordDescription<Vector3Value>(handle, type, flags, name, description, unit, min, max, new Vector3Value(v));


					die.valueDescriptions.put(handle, vdata);

					break;
				case PSTORAGE_TYPE_STR32:
					byte[] strBytes = new byte[32];
					for (int i = 0; i < 32; i++)
						strBytes[i] = buffer.get();

					String str = nullTerminatedToString(strBytes);

					PStorageRecordDescription<String32Value> sdata = new PStorageRecordDescription<String32Value>(handle, type, flags, name, description, unit, min, max, new String32Value(str));

					die.valueDescriptions.put(handle,sdata);
					break;
				// Any other type ends parsing with an exception, so nothing is stored for that
				// handle.
				default:
					throw new InvalidPacketException("PStorage record type is invalid.");
			}

			return buffer;
		}
		else
			return buffer;
	}



	@Override
	public ByteBuffer getData()
	{
		// Handle 261 is sent as 0x05 then 0x01, the same order in which fromBytes reads it.
		ByteBuffer data = ByteBuffer.allocate(2);

		data.put((byte) (handle & 0x000000ff));
		data.put((byte) ((handle & 0x0000ff00) >> 8));

		return data;
	}
}
