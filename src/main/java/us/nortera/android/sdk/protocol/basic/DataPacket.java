package us.nortera.android.sdk.protocol.basic;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.SDKLog;

/**
 * Body of a request, response or notification. A body has no header: fromBytes starts at its
 * first byte. The handlers here only log; subclasses override the ones their packet answers.
 */
public class DataPacket extends DicePacket {
    private static final String TAG = DataPacket.class.getSimpleName();

    public DataPacket() {
    }

    @Override
    public ByteBuffer fromBytes(Die die, byte[] data) {
        return ByteBuffer.wrap(data);
    }

    @Override
    public ByteBuffer getData() {
        return ByteBuffer.allocate(0);
    }

    public void handleNotification(Die die) {
        SDKLog.d(TAG, "handleNotification - no handler for this packet");
    }

    public void handleReadResponse(Die die, int status) {
        SDKLog.d(TAG, "handleReadResponse - no handler for this packet, status " + status);
    }

    public void handleWriteResponse(Die die, int status) {
        SDKLog.d(TAG, "handleWriteResponse - no handler for this packet, status " + status);
    }

    public void handleNotifyResponse(Die die, int status) {
        SDKLog.d(TAG, "handleNotifyResponse - no handler for this packet, status " + status);
    }
}
