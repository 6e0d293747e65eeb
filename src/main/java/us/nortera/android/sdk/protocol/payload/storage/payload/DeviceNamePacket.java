/*
 * Moves the die's name between the app and internal storage as a String32Value. The CREATOR
 * records the status and then calls fromBytes, which always replaces name with a new String32Value
 * and parses into it only for status 0 with non-empty data. handleReadResponse then separates four
 * cases: write acknowledgements, read results, status 1, and other failures.
 */
package us.nortera.android.sdk.protocol.payload.storage.payload;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceControllerNotifier;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.protocol.InternalStoragePacketFactory;
import us.nortera.android.sdk.protocol.constants.ISConstants;
import us.nortera.android.sdk.protocol.payload.storage.InternalStoragePacket;
import us.nortera.android.sdk.protocol.payload.storage.record.String32Value;

/**
 * The Internal Storage Dice Name Packet.
 * This packet is used to either 
 * 1) Write the Dice's name or 
 * 2) Read the Dice's name.
 */
public class DeviceNamePacket extends InternalStoragePacket
{
	private static String TAG = DeviceNamePacket.class.getSimpleName();

	public static final InternalStoragePacketFactory<DeviceNamePacket> CREATOR = new InternalStoragePacketFactory<DeviceNamePacket>()
	{
		@Override
		public DeviceNamePacket readPacket(Die die, byte[] data, int ISStatus)
		{
			DeviceNamePacket packet = new DeviceNamePacket(ISStatus);

			packet.fromBytes(die, data);

			return packet;
		}
	};

	// ---- Data ----

	// 0 on success
	public int ISStatus;

	// null if write
	private String32Value name;

	public DeviceNamePacket()
	{

	}

	public DeviceNamePacket(int ISStatus)
	{
		this.ISStatus = ISStatus;
	}

	public DeviceNamePacket(String32Value name)
	{
		this.name = name;
	}

	@Override
	public void handleReadResponse(Die die)
	{
		if (ISStatus == 0)
		{
			// The write and read cases are told apart by whether the String32Value holds a string.
			if (name.getString() == null)
			{
				DiceControllerNotifier.notifyDiceNameWrite(die);
			}
			else
			{
				DiceControllerNotifier.notifyDiceNameRead(die,name.toString());
			}
		}
		else if (ISStatus == 1)
		{
			DiceControllerNotifier.notifyDiceNameRead(die,null);
		}
		else
		{
			DiceControllerNotifier.notifyISFailOperation(die, ISConstants.ISTypeDeviceName);
		}
	}

	@Override
	public ByteBuffer fromBytes(Die die, byte[] data)
	{
		// Assigning name before the status check keeps name non-null for handleReadResponse even
		// when nothing is parsed.
		name = new String32Value();
		
		return ISStatus == 0 && data.length != 0 ? name.fromBytes(die, data)
				: null;
	}



	@Override
	public ByteBuffer getData()
	{
		// A packet built without a name sends an empty body.
		return name != null ? name.getData() : ByteBuffer.allocate(0);
	}

}
