/*
 * Encodes packets as SLIP frames. Each write wraps the data in a leading and a trailing delimiter
 * and escapes any delimiter or escape byte inside it; for example, data {0x01, 0xC0} goes out as
 * C0 01 DB DC C0.
 */
package us.nortera.android.sdk.protocol;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import us.nortera.android.sdk.SDKLog;
import us.nortera.android.sdk.protocol.basic.DicePacket;

public class SLIPOutputStream extends FilterOutputStream {
	
	private static final String TAG = SLIPOutputStream.class
		      .getSimpleName();

	public SLIPOutputStream(OutputStream out) {
		super(out);
	}
	
	public void writePacket(DicePacket packet) throws IOException {
		if(packet != null) {
			// The packet's whole backing array is encoded. A null packet sends an empty frame of
			// two delimiters, which the reader skips.
			write(packet.getData().array());
		} else {
			write(new byte[0]);
		}
		// Flushing pushes the frame through to the underlying stream at once.
		flush();
	}
	
	/**
	 * Overrides write(byte[]) so every array write is framed. The escaped frame, with its two
	 * delimiters, must fit in 1024 bytes, or ByteBuffer.put throws BufferOverflowException.
	 */
	public void write(byte[] data) throws IOException {
		
		//allocate new byte buffer
		ByteBuffer buffer = ByteBuffer.allocate(1024);
		
		//put SLIP_FRAME
		buffer.put((byte) SLIPConstants.SLIP_FRAME);			
		
		//escape SLIP_FRAME and ESC
		for(byte d: data) {
			switch(d&0xff) {
			case SLIPConstants.SLIP_FRAME:
				buffer.put((byte) SLIPConstants.ESC);
				buffer.put((byte) SLIPConstants.ESC_FRAME);	
				SDKLog.d(TAG,"[Buffer]: detected SLIP END (0xC0), escaping using 0xDB 0xDC ");
				break;
			case SLIPConstants.ESC:
				buffer.put((byte) SLIPConstants.ESC);
				buffer.put((byte) SLIPConstants.ESC_ESC);	
				SDKLog.d(TAG,"[Buffer]: detected SLIP END (0xDB), escaping using 0xDB 0xDD ");
				break;
			default:
				buffer.put(d);
				break;
			}
		}
		
		//add last SLIP_FRAME
		buffer.put((byte) SLIPConstants.SLIP_FRAME);				
		
		//write data
		out.write(buffer.array(), 0, buffer.position());	
		
		StringBuilder logstring = new StringBuilder();
		for(int i=0; i<buffer.position(); i++) {
			logstring.append(String.format("%#x ",buffer.get(i)));	
		}
		SDKLog.v(TAG,"[Buffer] Data to send: "+logstring.toString());
	}
}
