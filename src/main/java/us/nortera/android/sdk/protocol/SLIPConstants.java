/*
 * SLIP framing bytes (delimiter, escape, and their escaped substitutes) plus the end-of-stream
 * value that read returns.
 */
package us.nortera.android.sdk.protocol;

public class SLIPConstants {

	public static final int SLIP_FRAME = 0xc0;
	public static final int ESC = 0xdb;
	
	public static final int ESC_FRAME = 0xdc;
	public static final int ESC_ESC = 0xdd;
	
	public static final int NOTHING_TO_READ = -1;
	
}
