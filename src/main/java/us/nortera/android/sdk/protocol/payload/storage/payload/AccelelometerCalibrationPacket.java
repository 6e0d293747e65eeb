/*
 * Carries accelerometer calibration values to and from the die's internal storage as an
 * ArrayValue. The CREATOR builds a packet from a response by storing the status first and then
 * calling fromBytes, which parses only when the status is 0 and the data is non-empty.
 * handleReadResponse then uses whether value was filled to tell a write acknowledgement from a
 * read result. For an outgoing write, value is set through the ArrayValue constructor and getData
 * serialises it.
 */
package us.nortera.android.sdk.protocol.payload.storage.payload;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceControllerNotifier;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.protocol.InternalStoragePacketFactory;
import us.nortera.android.sdk.protocol.constants.ISConstants;
import us.nortera.android.sdk.protocol.payload.storage.InternalStoragePacket;
import us.nortera.android.sdk.protocol.payload.storage.record.ArrayValue;

public class AccelelometerCalibrationPacket extends InternalStoragePacket
{
	private static String TAG = AccelelometerCalibrationPacket.class.getSimpleName();

	/**
	 * The status must be set before fromBytes runs, because fromBytes checks it to decide whether
	 * to parse.
	 */
	public static final InternalStoragePacketFactory<AccelelometerCalibrationPacket> CREATOR = new InternalStoragePacketFactory<AccelelometerCalibrationPacket>()
	{
		@Override
		public AccelelometerCalibrationPacket readPacket(Die die, byte[] data, int ISStatus)
		{
			AccelelometerCalibrationPacket packet = new AccelelometerCalibrationPacket(ISStatus);

			packet.fromBytes(die, data);

			return packet;
		}
	};

	// ---- Data ----

	// 0 on sucess
	public int ISStatus;

	// null if write
	private ArrayValue value;

	public AccelelometerCalibrationPacket()
	{

	}

	public AccelelometerCalibrationPacket(int ISStatus)
	{
		this.ISStatus = ISStatus;
	}

	public AccelelometerCalibrationPacket(ArrayValue value)
	{
		this.value = value;
	}

	@Override
	public void handleReadResponse(Die die)
	{
		// Any nonzero status is a failure, reported with ISTypeAccelelometrCalibaration; each packet type
		// here passes its own code.
		if (ISStatus == 0)
		{
			if (value == null)
			{
				DiceControllerNotifier.notifyAccelelometerCalibrationWrite(die);
			}
			else
			{
				DiceControllerNotifier.notifyAccelelometerCalibrationRead(die,value.getValue());
			}
		}
		else
		{
			DiceControllerNotifier.notifyISFailOperation(die, ISConstants.ISTypeAccelelometrCalibaration);
		}
	}

	@Override
	public ByteBuffer fromBytes(Die die, byte[] data)
	{
		// A failed status or an empty payload leaves value null and returns null, so
		// handleReadResponse reports a write when the status is 0 and a failure otherwise.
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
		// With value null the body is a zero-length buffer.
		if(value != null) {
			return value.getData();
		}
		else
			return ByteBuffer.allocate(0);
	}

}
