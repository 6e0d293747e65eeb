package us.nortera.android.sdk.protocol.payload.storage;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.SDKLog;

/**
 * Fallback for persistent storage payloads, the counterpart of InternalStoragePacket. fromBytes
 * reads nothing and getData is empty.
 */
public class StoragePacket {
    private static final String TAG = StoragePacket.class.getSimpleName();

    protected int ps_status;

    public void handleReadResponse(Die die) {
        SDKLog.d(TAG, "handleReadResponse - invalid storage packet");
    }

    public ByteBuffer fromBytes(Die die, byte[] data) {
        return ByteBuffer.wrap(data);
    }

    protected static String nullTerminatedToString(byte[] data) {
        return InternalStoragePacket.nullTerminatedToString(data);
    }

    public ByteBuffer getData() {
        return ByteBuffer.allocate(0);
    }
}
