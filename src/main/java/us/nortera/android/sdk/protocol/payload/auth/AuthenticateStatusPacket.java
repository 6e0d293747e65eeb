/*
 * Parses the die's verdict on the key written earlier and decides whether the connection may go
 * on. The verdict is the first byte of the read. A successful read with verdict 2 moves on to
 * reading SystemInformation from the config service, choosing the int-id or UUID form of the
 * request from BluetoothLECheck. Any other status or verdict fails the die with the same cleanup
 * as the earlier auth steps, and the exception text carries both values.
 */
package us.nortera.android.sdk.protocol.payload.auth;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.BluetoothManipulator;
import us.nortera.android.sdk.DiceController;
import us.nortera.android.sdk.DiceControllerNotifier;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.SDKLog;
import us.nortera.android.sdk.exception.AuthenticationException;
import us.nortera.android.sdk.protocol.DataPacketFactory;
import us.nortera.android.sdk.protocol.basic.DataPacket;
import us.nortera.android.sdk.protocol.basic.ReadRequest;
import us.nortera.android.sdk.protocol.constants.UUIDs;

public class AuthenticateStatusPacket extends DataPacket {
    private static final String TAG = AuthenticateStatusPacket.class.getSimpleName();
	/**
	 * Starts at 0, so a packet handled without fromBytes never passes the check for 2.
	 */
	private int auth_status = 0x00;
	
	public static final DataPacketFactory<AuthenticateStatusPacket> CREATOR
			= new DataPacketFactory<AuthenticateStatusPacket>() {
		public AuthenticateStatusPacket readPacket(Die die, byte[] data) {
			AuthenticateStatusPacket result = new AuthenticateStatusPacket();
			result.fromBytes(die, data);
			return result;
		}

		@Override
		public AuthenticateStatusPacket getInstance() {
			return new AuthenticateStatusPacket();
		}
	};

	@Override
	public ByteBuffer fromBytes(Die die, byte[] data) {
		// Wraps the raw data directly instead of calling the base class's fromBytes, so the
		// verdict is the very first byte. Empty data throws BufferUnderflowException.
		ByteBuffer buffer = ByteBuffer.wrap(data);
		// The mask gives an unsigned value from 0 to 255: byte 0xFE reads as -2 and becomes 254.
		int receivedstatus = buffer.get() & 0x00FF;
		SDKLog.d("Authentication status: ", String.valueOf(receivedstatus));
	    auth_status = receivedstatus;		
		return buffer;
	}

	@Override
	public void handleReadResponse(final Die die, final int status) {
		SDKLog.i(TAG, "AUTH Die " + die.getAddress() + " received auth response auth: " + auth_status + " status " + status );
		// Both conditions must hold. A read status of 0 with verdict 1 still fails, and so does
		// verdict 2 with a nonzero status.
		if (status == 0 && auth_status == 2){ //read request success and auth = 2
			if (!BluetoothManipulator.BluetoothLECheck) {
				DiceController.sendPacket(new ReadRequest(UUIDs.SystemInformation), die);
			} else {
				die.getBLeService().readPacketBLE(UUIDs.kCharacteristicSystemInformation, UUIDs.ServiceConfigUUID);
			}
		} else { //if fails
			SDKLog.e(TAG, "AUTH Die " + die.getAddress() + ", failed to authenticate!"); 
			DiceController.markDieAsFailure(die);
			DiceController.kill(die);
			DiceController.disableAuthTimerConditionally();
			DiceControllerNotifier.notifyConnectionListenersConnectionFailed(die, 
					new AuthenticationException("Die " + die.getAddress() + "has failed to authenticate: Operation status: " + status +
							" Authentication status: " + auth_status));
		}
	}
}
