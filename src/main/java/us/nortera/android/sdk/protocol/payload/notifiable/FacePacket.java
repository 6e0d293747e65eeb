/*
 * Decodes a face payload, a 4-byte little-endian timestamp followed by one unsigned face byte,
 * into a FaceData and reports it through DiceControllerNotifier.notifyFaceReadout. readPacket runs
 * fromBytes, which stores the result in rolls. The handle methods forward that object, so
 * fromBytes must run before them.
 */
package us.nortera.android.sdk.protocol.payload.notifiable;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceControllerNotifier;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.SDKLog;
import us.nortera.android.sdk.exception.DieCommunicationException;
import us.nortera.android.sdk.protocol.DataPacketFactory;
import us.nortera.android.sdk.protocol.basic.DataPacket;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.responsedata.FaceData;

public class FacePacket extends DataPacket {
    @SuppressWarnings("unused")
    private static final String TAG = FacePacket.class.getSimpleName();

    public static final DataPacketFactory<FacePacket> CREATOR = new DataPacketFactory<FacePacket>() {
        @Override
        public FacePacket readPacket(Die die, byte[] data) {
            FacePacket packet = new FacePacket();
            packet.fromBytes(die, data);
            return packet;
        }

        @Override
        public FacePacket getInstance() {
            return new FacePacket();
        }
    };

    private FaceData rolls;

    @Override
    public ByteBuffer fromBytes(Die die, byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        FaceData roll = new FaceData();
        roll.timestamp = Integer.reverseBytes(buffer.getInt());
        // Masking keeps the face in 0 to 255, so byte 0x80 gives 128, not -128.
        roll.face = buffer.get() & 0xff;
        // Both values are logged in hex, so a face of 10 prints as a and a timestamp of 255 prints
        // as ff.
        SDKLog.d(TAG, "[RollPacketParser] " +
                "Roll: " +
                " Face: " + Integer.toHexString(roll.face)
                + " Timestamp: " + Long.toHexString(roll.timestamp));
        rolls = roll;
        // The position is 5 after a full parse; extra bytes are left unread, and fewer than 5
        // raise BufferUnderflowException.
        return buffer;
    }

    @Override
    public void handleNotification(Die die)
    {

        DiceControllerNotifier.notifyFaceReadout(die, rolls, null);
    }

    @Override
    public void handleReadResponse(Die die, int status)
    {
        if (status == 0) {
            DiceControllerNotifier.notifyFaceReadout(die, rolls, null);
        } else {
            // The parsed face goes along with the exception, so a listener receives both.
            DiceControllerNotifier.notifyFaceReadout(die, rolls, new DieCommunicationException("Read failed", status));
        }
    }

    @Override
    public void handleNotifyResponse(Die die, int status)
    {
        // Forwards the status of the notify request to the event-control listeners, tagged with
        // the face data source.
        DiceControllerNotifier.notifyDiceResponseListenersEventControlStatus(die, status, Constants.DataSource.DATA_SOURCE_FACE);
    }
}
