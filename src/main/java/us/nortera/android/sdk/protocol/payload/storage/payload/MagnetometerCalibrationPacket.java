/*
 * Carries magnetometer calibration values for the die's internal storage as an ArrayValue. The
 * CREATOR stores the status and then calls fromBytes, which builds and parses a new ArrayValue
 * only for status 0 with non-empty data. handleReadResponse reports a write when value stayed
 * null, and otherwise a read of value.getValue(). For a write, value comes from the constructor
 * and getData serialises it.
 */
package us.nortera.android.sdk.protocol.payload.storage.payload;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceControllerNotifier;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.protocol.InternalStoragePacketFactory;
import us.nortera.android.sdk.protocol.constants.ISConstants;
import us.nortera.android.sdk.protocol.payload.storage.InternalStoragePacket;
import us.nortera.android.sdk.protocol.payload.storage.record.ArrayValue;

public class MagnetometerCalibrationPacket extends InternalStoragePacket
{
	private static String TAG = MagnetometerCalibrationPacket.class.getSimpleName();

	/**
	 * The status must be set before fromBytes, which checks it.
	 */
	public static final InternalStoragePacketFactory<MagnetometerCalibrationPacket> CREATOR = new InternalStoragePacketFactory<MagnetometerCalibrationPacket>()
	{
		@Override
		public MagnetometerCalibrationPacket readPacket(Die die, byte[] data, int ISStatus)
		{
			MagnetometerCalibrationPacket packet = new MagnetometerCalibrationPacket(ISStatus);

			packet.fromBytes(die, data);

			return packet;
		}
	};

	// ---- Data ----

	// 0 on sucess
	public int ISStatus;

	// null if write
	private ArrayValue value;

	public MagnetometerCalibrationPacket()
	{

	}

	public MagnetometerCalibrationPacket(int ISStatus)
	{
		this.ISStatus = ISStatus;
	}

	public MagnetometerCalibrationPacket(ArrayValue value)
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
				DiceControllerNotifier.notifyMagnetometerCalibrationWrite(die);
			}
			else
			{
				DiceControllerNotifier.notifyMagnetometerCalibrationRead(die,value.getValue());
			}
		}
		else
		{
			// Any nonzero status is reported with ISTypeMagnetometrCalibration, this packet's own
			// failure code.
			DiceControllerNotifier.notifyISFailOperation(die, ISConstants.ISTypeMagnetometrCalibration);
		}
	}

	@Override
	public ByteBuffer fromBytes(Die die, byte[] data)
	{
		// A nonzero status or empty data returns null and leaves value null. handleReadResponse
		// then reports a write for status 0 and a failure otherwise.
		if (ISStatus == 0 && data.length != 0)
		{
			value = new ArrayValue();

			ByteBuffer buffer = value.fromBytes(data);

			return buffer;
		}
		else
			return null;
	}



	@Override
	public ByteBuffer getData()
	{
		// Without a value the body is a zero-length buffer.
		if(value != null) {
			return value.getData();
		}
		else
			return ByteBuffer.allocate(0);
	}
}
