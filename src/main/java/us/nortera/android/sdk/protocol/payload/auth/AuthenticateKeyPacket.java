/*
 * Carries the eight-value authentication key sent to a die in reply to its challenge and handles
 * the die's answer to that write. Callers fill the key with setKey and getData serializes it.
 * After a successful write the handler reads the ChallengeStatus characteristic, whose result
 * AuthenticateStatusPacket processes. A failed write runs the same failure cleanup as the other
 * auth steps: mark, kill, auth timer check and listener notification.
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

public class AuthenticateKeyPacket extends DataPacket {
    private static final String TAG = AuthenticateKeyPacket.class.getSimpleName();
	/**
	 * Fixed at eight entries, so setKey accepts positions 0 to 7 only; any other position throws
	 * ArrayIndexOutOfBoundsException. Entries never set are sent as 0.
	 */
	private int[] key = new int[8];
	
	public AuthenticateKeyPacket() {
	}
	
	public void setKey(int position, int value) {
	    key[position] = value;
	}
	
	public static final DataPacketFactory<AuthenticateKeyPacket> CREATOR
			= new DataPacketFactory<AuthenticateKeyPacket>() {
		public AuthenticateKeyPacket readPacket(Die die, byte[] data) {
			AuthenticateKeyPacket result = new AuthenticateKeyPacket();
			result.fromBytes(die, data);
			return result;
		}

		@Override
		public AuthenticateKeyPacket getInstance() {
			return new AuthenticateKeyPacket();
		}
	};

	@Override
	public ByteBuffer getData() {
		// One byte per key entry, so the payload is always eight bytes. The cast keeps only the
		// low eight bits of each int: 0x1A5 is sent as 0xA5 and 255 as 0xFF.
		ByteBuffer buffer = ByteBuffer.allocate(key.length);
	    for (int k : key) {
            buffer.put((byte) k);
        }
		return buffer;
	}

	@Override
	public void handleWriteResponse(final Die die, final int status) {
		SDKLog.i(TAG,"AUTH Die " + die.getAddress() + " received auth response");
		if (status == 0) {
			if (!BluetoothManipulator.BluetoothLECheck) {
				// The int-id and UUID branches read the same ChallengeStatus characteristic; only
				// the request form differs.
				DiceController.sendPacket(new ReadRequest(UUIDs.ChallengeStatus), die);
			} else {
				die.getBLeService().readPacketBLE(UUIDs.kCharacteristicChallengeStatus, UUIDs.ServiceAuthUUID);
			}
		} else {
			SDKLog.e(TAG, "AUTH Die " + die.getAddress() + ", failed to authenticate!");
			DiceController.markDieAsFailure(die);
			DiceController.kill(die);
			DiceController.disableAuthTimerConditionally();
			DiceControllerNotifier.notifyConnectionListenersConnectionFailed(die, 
					new AuthenticationException("Die " + die.getAddress() + "has failed to write authentication key: Status: " + status));
		}
	}
}
