/*
 * Thin static wrappers over android.util.Log, one per level, each gated by a private compile-time
 * flag; with every flag true, all calls reach Log. The public DEBUG_ constants are per-area
 * switches exposed for other classes, and nothing here reads them.
 */
package us.nortera.android.sdk;

import android.util.Log;

public class SDKLog {
	
	public static final boolean DEBUG_PROTOCOLS = true;
	public static final boolean DEBUG_CONNECTION = true;
	public static final boolean DEBUG_TIMERS = false;
	public static final boolean DEBUG_THREAD_READ = true;
	public static final boolean DEBUG_THREAD_CONNECTOR = true;
	public static final boolean DEBUG_THREAD_ANIMATION = true;
	public static final boolean DEBUG_THREAD_SENDER = true;
	public static final boolean DEBUG_AUTHENTICATION = true;
	public static final boolean DEBUG_SUBSCRIPTIONS = true;
	public static final boolean DEBUG_DICE_CONTROLLER = true;
	public static final boolean DEBUG_CONTROL_UNIT = true;
	public static final boolean DEBUG_THREAD_PACKET_SENDER_UNIT = true;
	public static final boolean DEBUG_THREAD_PACKET_SENDER = true;
	public static final boolean DEBUG_BLESERVICE = true;
	public static final boolean DEBUG_BLUETOOTH_SCAN = true;

	/**
	 * These static final booleans are compile-time constants, so setting one to false lets the
	 * compiler drop the guarded Log call entirely.
	 */
	private static final boolean LOG_DEBUG = true;
	private static final boolean LOG_INFO = true;
	private static final boolean LOG_VERBOSE = true;
	private static final boolean LOG_ERROR = true;
	private static final boolean LOG_WTF = true;
	
	public SDKLog() {
	}
	
	public static void d(String tag, String msg){
		if (LOG_DEBUG){
			Log.d(tag,msg);
		}
	}
	public static void i(String tag, String string) {
		if (LOG_INFO){
			Log.i(tag,string);
		}		
	}
	public static void v(String tag, String string) {
		if (LOG_VERBOSE){
			Log.v(tag,string);
		}		
	}
	/**
	 * Passes the exception on to Log.e so its stack trace is printed with the message.
	 */
	public static void e(String tag, String string, Exception e) {
		if (LOG_ERROR){
			Log.e(tag,string,e);
		}		
	}
	public static void e(String tag, String string) {
		if (LOG_ERROR){
			Log.e(tag,string);
		}				
	}
	/**
	 * Writes at error level through Log.e, gated by LOG_WTF.
	 */
	public static void wtf(String tag, String string) {
		if (LOG_WTF){
			Log.e(tag,string);
		}						
	}

}
