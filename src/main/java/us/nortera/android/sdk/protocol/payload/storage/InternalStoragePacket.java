/*
 * Default internal-storage payload, also used for unknown response codes: it reads nothing, writes
 * an empty buffer and only logs on a read response. nullTerminatedToString decodes with the
 * platform charset and cuts at the first NUL, so 'A','B',0,'C' gives "AB".
 */
package us.nortera.android.sdk.protocol.payload.storage;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.SDKLog;

public class InternalStoragePacket {
    private static final String TAG = InternalStoragePacket.class.getSimpleName();

    protected int ps_status;

    public void handleReadResponse(Die die) {
        SDKLog.d(TAG, "handleReadResponse - invalid storage packet");
    }

    public ByteBuffer fromBytes(Die die, byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);

        return buffer;
    }

    protected static String nullTerminatedToString(byte[] data) {
        String name = new String(data);
        int i = name.indexOf(0);
        if (i >= 0) {
            name = name.substring(0, i);
        }
        return name;
    }

    public ByteBuffer getData() {
        ByteBuffer result = ByteBuffer.allocate(0);
        return result;
    }
}
