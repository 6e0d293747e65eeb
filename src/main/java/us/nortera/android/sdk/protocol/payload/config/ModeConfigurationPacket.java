/*
 * Carries a die's mode as one unsigned byte in both directions: getData writes the index for a
 * set-mode request, and fromBytes reads it back from a received body. CREATOR either parses
 * received data or gives an empty packet for a status to be handed to. handleWriteResponse turns
 * the die's status for that write into a set-mode result for the listeners.
 */
package us.nortera.android.sdk.protocol.payload.config;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceControllerNotifier;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.exception.DieCommunicationException;
import us.nortera.android.sdk.protocol.DataPacketFactory;
import us.nortera.android.sdk.protocol.basic.DataPacket;

/**
 * Die mode configuration: the mode index in one byte.
 */
public class ModeConfigurationPacket extends DataPacket {
    private static final String TAG = ModeConfigurationPacket.class.getSimpleName();

	public static final DataPacketFactory<ModeConfigurationPacket> CREATOR = new DataPacketFactory<ModeConfigurationPacket>() {
		@Override
		public ModeConfigurationPacket readPacket(Die d, byte[] data) {
			ModeConfigurationPacket myModeConfigurationPacket = new ModeConfigurationPacket();
			myModeConfigurationPacket.fromBytes(d, data);
			return myModeConfigurationPacket;
		}

		@Override
		public ModeConfigurationPacket getInstance() {
			return new ModeConfigurationPacket();
		}
	};

	private int mode;

	public ModeConfigurationPacket() {}

	public ModeConfigurationPacket(int mode) {
		super();
		this.mode = mode;
	}

	@Override
	public ByteBuffer fromBytes(Die d, byte[] data) {
		ByteBuffer buf = ByteBuffer.wrap(data);
		// Masking with 0xFF reads the byte as 0 to 255, so 0x80 gives 128 rather than -128; an
		// empty body makes get throw BufferUnderflowException.
		this.mode = buf.get() & 0xFF;
		return buf;
	}

	@Override
	public ByteBuffer getData() {
		ByteBuffer buf = ByteBuffer.allocate(1);
		// The cast keeps only the low 8 bits, so a mode of 256 would go out as 0; the DieMode
		// indexes are 0 and 1.
		buf.put((byte) mode);
		return buf;
	}

	@Override
	public void handleWriteResponse(Die d, int statusCode) {
		// A null exception tells the listeners the mode was set.
		DiceControllerNotifier.notifyDiceResponseListenersSetMode(d,
				statusCode == 0 ? null : new DieCommunicationException("Set mode failed", statusCode));
	}
}
