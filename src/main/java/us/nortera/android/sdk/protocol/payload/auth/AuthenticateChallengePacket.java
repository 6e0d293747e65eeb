/*
 * Handles the first step of authenticating a die: it parses the challenge value the die returns
 * and answers it. On a successful read of a die not flagged to be killed, it builds the key packet
 * from the challenge through DiceController, records the send time and writes the packet to the
 * Key characteristic. AuthenticateKeyPacket then handles the response to that write. On any other
 * outcome it marks the die as failed, kills it, lets the controller disable the auth timer and
 * reports an AuthenticationException to connection listeners.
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
import us.nortera.android.sdk.protocol.basic.WriteRequest;
import us.nortera.android.sdk.protocol.constants.UUIDs;

public class AuthenticateChallengePacket extends DataPacket {
    private static final String TAG = AuthenticateChallengePacket.class.getSimpleName();
	/**
	 * Challenge parsed by fromBytes; it stays 0 if the packet was never parsed.
	 */
	private int challenge;
	public static final DataPacketFactory<AuthenticateChallengePacket> CREATOR
			= new DataPacketFactory<AuthenticateChallengePacket>() {
		public AuthenticateChallengePacket readPacket(Die die, byte[] data) {
			AuthenticateChallengePacket result = new AuthenticateChallengePacket();
			result.fromBytes(die, data);
			return result;
		}
		@Override
		public AuthenticateChallengePacket getInstance() {
			return new AuthenticateChallengePacket();
		}
    };

	@Override
	public ByteBuffer fromBytes(Die die, byte[] data) {
		ByteBuffer buffer = super.fromBytes(die, data);
	    // Reads four bytes from where the base class leaves the buffer and reverses them, so they
	    // are taken as little-endian. Bytes 01 02 03 04 give 0x04030201 rather than ByteBuffer's
	    // default big-endian 0x01020304. Fewer than four remaining bytes throw
	    // BufferUnderflowException.
	    setChallengeValue(Integer.reverseBytes(buffer.getInt()));
		return buffer;
	}

	private void setChallengeValue(int value) {
		challenge = value;
	}

	public int getChallengeValue() {
		return challenge;
	}

	@Override
	public void handleReadResponse(Die die, int status) {
		SDKLog.d(TAG, "AUTH Received correct packet.");
		// Read before the status check so that a die already flagged for killing is rejected even
		// when the read succeeded. In that case the failure message says the die was
		// deauthenticated.
		boolean toBeKilled = die.isKill();

		if (status == 0 && !toBeKilled) {
			AuthenticateKeyPacket requestPacket = DiceController.generateAuthenticationResponsePacket(this.challenge);
			//Write authentication key
			DiceController.setAuthenticationPacketSentTime(die, System.currentTimeMillis());
			if (!BluetoothManipulator.BluetoothLECheck) {
				DiceController.sendPacket(new WriteRequest(UUIDs.Key, requestPacket), die);
			} else {
				DiceController.sendPacket(new WriteRequest(UUIDs.kCharacteristicKey, UUIDs.ServiceAuthUUID, requestPacket), die);
			}
		} else {
			if(toBeKilled) {
				SDKLog.e(TAG, "Die " + die.getAddress() + " has been deauthenticated");
			} else {
				SDKLog.e(TAG, "AUTH Die " + die.getAddress() + ", failed to authenticate!");
			}
			// Failure cleanup runs in this order: mark, kill, let the controller decide about the
			// auth timer, then notify listeners. The exception text depends on toBeKilled.
			DiceController.markDieAsFailure(die);
			DiceController.kill(die);
			DiceController.disableAuthTimerConditionally();
			DiceControllerNotifier.notifyConnectionListenersConnectionFailed(die, 
					toBeKilled ?
							new AuthenticationException("Die " + die.getAddress() + " has been deauthenticated") :
								new AuthenticationException("Die " + die.getAddress() + "has failed to authenticate: Status: " + status));
		}
	}
}
