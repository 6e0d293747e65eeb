/*
 * Decodes an orientation payload into one OrientationData and reports it through
 * DiceControllerNotifier.notifyOrientationReadout. The payload is a little-endian 4-byte timestamp
 * followed by little-endian signed 16-bit roll, pitch and yaw. readPacket runs fromBytes, which
 * sets results; the handle methods forward that object and so depend on fromBytes having run.
 */
package us.nortera.android.sdk.protocol.payload.notifiable;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceControllerNotifier;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.exception.DieCommunicationException;
import us.nortera.android.sdk.protocol.DataPacketFactory;
import us.nortera.android.sdk.protocol.basic.DataPacket;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.responsedata.OrientationData;

public class OrientationPacket extends DataPacket {
    @SuppressWarnings("unused")
    private static final String TAG = OrientationPacket.class.getSimpleName();

    public static final DataPacketFactory<OrientationPacket> CREATOR = new DataPacketFactory<OrientationPacket>() {
        @Override
        public OrientationPacket readPacket(Die die, byte[] data) {
            OrientationPacket packet = new OrientationPacket();
            packet.fromBytes(die, data);
            return packet;
        }

        @Override
        public OrientationPacket getInstance() {
            return new OrientationPacket();
        }
    };

    private OrientationData results;

    @Override
    public ByteBuffer fromBytes(Die die, byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        OrientationData readout = new OrientationData();
        readout.timestamp = Integer.reverseBytes(buffer.getInt());

        // Each angle field is signed: bytes FF FF give -1, and bytes 10 00 read as 0x1000 and
        // reverse to 16.
        readout.roll = Short.reverseBytes(buffer.getShort());

        readout.pitch = Short.reverseBytes(buffer.getShort());

        readout.yaw = Short.reverseBytes(buffer.getShort());

        // A full parse consumes 10 bytes; shorter input raises BufferUnderflowException before
        // results is set.
        results = readout;
        return buffer;
    }

    @Override
    public void handleNotification(Die die)
    {
        DiceControllerNotifier.notifyOrientationReadout(die, results, null);
    }

    @Override
    public void handleReadResponse(Die die, int status)
    {
        if (status == 0) {
            DiceControllerNotifier.notifyOrientationReadout(die, results, null);
        } else {
            // The parsed values go along with the exception, so a listener receives both.
            DiceControllerNotifier.notifyOrientationReadout(die, results, new DieCommunicationException("Read failed", status));
        }
    }

    @Override
    public void handleNotifyResponse(Die die, int status)
    {
        // Forwards the status of the notify request to the event-control listeners, tagged with
        // the orientation data source.
        DiceControllerNotifier.notifyDiceResponseListenersEventControlStatus(die, status, Constants.DataSource.DATA_SOURCE_ORIENTATION);
    }
}
