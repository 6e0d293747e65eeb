/*
 * Decodes SLIP-framed bytes from a stream into packets. The private readPacket reads until a frame
 * delimiter and undoes escapes into parsedBuffer. The public readPacket then picks a factory by
 * the frame's first byte, the opcode, falling back to FailSafePacket.CREATOR, and attaches the raw
 * bytes. A frame larger than the buffer is discarded whole.
 */
package us.nortera.android.sdk.protocol;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Map;

import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.SDKLog;
import us.nortera.android.sdk.protocol.basic.DicePacket;
import us.nortera.android.sdk.protocol.basic.FailSafePacket;

public class SLIPInputStream extends BufferedInputStream {
	
	private static final String TAG = SLIPInputStream.class.getSimpleName();

	/**
	 * buf is the BufferedInputStream buffer, which the superclass constructor has already created
	 * by the time field initializers run. So a decoded frame may be as long as that buffer.
	 */
	private ByteBuffer parsedBuffer = ByteBuffer.allocate(buf.length);

	private boolean frameOverflow = false;

	public SLIPInputStream(InputStream in) {
		super(in);
	}

	public DicePacket readPacket(Die die, Map<Byte, DicePacketFactory<?>> readers) throws IOException {
		byte[] packetData = readPacket();

		DicePacket packet = null;
		// Null means end of stream. A one-byte frame, holding only the opcode, is skipped and also
		// yields null.
		if (packetData != null && packetData.length != 1) {
			// The byte is sign-extended: 0x90 becomes -112, and the (byte) cast below turns it
			// back into 0x90 for the map key.
			final int opcode = packetData[0];
			SDKLog.v(TAG,"opcode "+opcode);
			DicePacketFactory<?> reader = readers.get((byte)opcode);

			if(reader == null) {
				reader = FailSafePacket.CREATOR;
			}
			packet = reader.readPacket(die, packetData);
			packet.setRawData(packetData);
		}

		return packet;
	}

	private byte[] prepareResult() {
		byte[] result = new byte[parsedBuffer.position()];
		
		//get result
		parsedBuffer.position(0);
		parsedBuffer.get(result, 0, result.length);
		
		StringBuilder builder = new StringBuilder();
		for(int i=0;i<result.length; i++) {
			builder.append(String.format("%#x ",result[i]));
		}
		SDKLog.v(TAG,"Read packet: "+builder.toString());
		
		// Resets the position to 0 so the next frame overwrites from the start; the limit stays at
		// capacity.
		parsedBuffer.rewind();
		return result;
	}

	private void append(byte b) {
		// After an overflow, every byte is discarded until the next delimiter resets the flag.
		if (frameOverflow) {
			return;
		}
		if (!parsedBuffer.hasRemaining()) {
			SDKLog.e(TAG, "Frame exceeds " + parsedBuffer.capacity() + " bytes, dropping it");
			frameOverflow = true;
			parsedBuffer.clear();
			return;
		}
		parsedBuffer.put(b);
	}
	
	private byte[] readPacket() throws IOException {
		while(true) {
			int i = read();
			switch(i) {
				case SLIPConstants.ESC:
					// An escape followed by any other byte, or by end of stream, drops both bytes.
					int escaped = read();
					switch(escaped) {
						case SLIPConstants.ESC_ESC:
							append((byte)SLIPConstants.ESC);
							break;
						case SLIPConstants.ESC_FRAME:
							append((byte)SLIPConstants.SLIP_FRAME);
							break;
						default:
					}
					break;
				case SLIPConstants.NOTHING_TO_READ:
					// At end of stream there is no further packet.
					return null;
				case SLIPConstants.SLIP_FRAME:
					//end of frame
					if(frameOverflow) {
						frameOverflow = false;
						parsedBuffer.clear();
						break;
					}
					// Back-to-back delimiters, such as the leading one the writer sends, give an
					// empty frame, which is skipped.
					if(parsedBuffer.position() > 0) {
						//we got end of frame, so return buffered result
						return prepareResult();
					}
					break;
				default:
					//buffer standard data
					append((byte)i);
					break;
			}
			
		}
	} 
}
