/*
 * Common base for the two storage request kinds held by StorageRequestPacketSelection. Its
 * handlers do nothing or only log, fromBytes reads nothing, and getData yields an empty frame that
 * subclasses prepend to their own bytes. nullTerminatedToString keeps the text before the first
 * NUL, decoded with the platform charset.
 */
package us.nortera.android.sdk.protocol.payload.storage;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.SDKLog;
import us.nortera.android.sdk.protocol.basic.DataPacket;

public class StoragePacketSelection {
    private static String TAG = DataPacket.class.getSimpleName();

    protected int ps_status;

    public void handleWriteResponse(Die die, int status) {}

    public void handleReadResponse(Die die, int status) {}

    public void handleReadResponse(Die die) {
        SDKLog.d(TAG, "handleReadResponse - invalid storage packet");
    }

    public ByteBuffer fromBytes(Die die, byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);

        return buffer;
    }

    public ByteBuffer getData() {
        ByteBuffer result = ByteBuffer.allocate(0);
        return result;
    }

    protected static String nullTerminatedToString(byte[] data) {
        String name = new String(data);
        int i = name.indexOf(0);
        if (i >= 0) {
            name = name.substring(0, i);
        }
        return name;
    }
}
