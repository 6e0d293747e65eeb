/*
 * Carries LED calibration for the die's internal storage as six red/green/blue triples, held on
 * the wire as an ArrayValue of 18 integers. The CREATOR sets the status and then calls fromBytes,
 * which parses only for status 0 with non-empty data. handleReadResponse reports a write while
 * value is null and a read otherwise. getData flattens the triples back into the same 18-entry
 * layout.
 */
package us.nortera.android.sdk.protocol.payload.storage.payload;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceControllerNotifier;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.protocol.InternalStoragePacketFactory;
import us.nortera.android.sdk.protocol.constants.ISConstants;
import us.nortera.android.sdk.protocol.payload.storage.InternalStoragePacket;
import us.nortera.android.sdk.protocol.payload.storage.record.ArrayValue;
import us.nortera.android.sdk.responsedata.LEDCalibrationData;

public class LEDCalibrationPacket extends InternalStoragePacket
{
	private static String TAG = LEDCalibrationPacket.class.getSimpleName();

	/**
	 * ISStatus is assigned first because fromBytes tests it.
	 */
	public static final InternalStoragePacketFactory<LEDCalibrationPacket> CREATOR = new InternalStoragePacketFactory<LEDCalibrationPacket>()
	{
		@Override
		public LEDCalibrationPacket readPacket(Die die, byte[] data, int ISStatus)
		{
			LEDCalibrationPacket packet = new LEDCalibrationPacket(ISStatus);

			packet.fromBytes(die, data);

			return packet;
		}
	};

	// ---- Data ----

	// 0 on sucess
	public int ISStatus;

	// null if write
	private LEDCalibrationData[] value;

	public LEDCalibrationPacket()
	{

	}

	public LEDCalibrationPacket(int ISStatus)
	{
		this.ISStatus = ISStatus;
	}

	public LEDCalibrationPacket(LEDCalibrationData[] value)
	{
		this.value = value;
	}

	@Override
	public void handleReadResponse(Die die)
	{
		if (ISStatus == 0)
		{
			if (value == null)
			{
				DiceControllerNotifier.notifyLEDCalibrationWrite(die);
			}
			else
			{
				DiceControllerNotifier.notifyLEDCalibrationRead(die,value);
			}
		}
		else
		{
			DiceControllerNotifier.notifyISFailOperation(die, ISConstants.ISTypeLEDCalibration);
		}
	}

	@Override
	public ByteBuffer fromBytes(Die die, byte[] data)
	{
		if (ISStatus == 0 && data.length != 0)
		{
			ArrayValue ints = new ArrayValue();

			ByteBuffer buffer = ints.fromBytes(data);
			// The parsed ints are grouped in threes, so entries 3, 4 and 5 become value[1] with r,
			// g and b in that order.
			value = new LEDCalibrationData[6];
			for(int i = 0;i < ints.getValue().length;i = i + 3){
				value[i/3] = new LEDCalibrationData(ints.getValue()[i],ints.getValue()[i + 1],ints.getValue()[i + 2]);
			}

			return buffer;
		}
		else
			return null;
	}



	@Override
	public ByteBuffer getData()
	{
		// With value null the body is empty.
		if(value != null) {
			// The array has room for six entries, and each LEDCalibrationData at index i fills
			// slots 3i to 3i+2. Index 2, for example, fills slots 6, 7 and 8, and any slots past
			// value.length stay 0.
			int[] array = new int[18];
			for(int i = 0;i < value.length;i++){
				array[i * 3] = value[i].r;
				array[(i * 3) + 1] = value[i].g;
				array[(i * 3) + 2] = value[i].b;
			}
			return new ArrayValue(array).getData();
		}
		else
			return ByteBuffer.allocate(0);
	}

}
