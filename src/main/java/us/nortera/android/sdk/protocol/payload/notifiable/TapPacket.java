/*
 * Decodes a tap payload, a 4-byte little-endian timestamp followed by little-endian signed 16-bit
 * x, y and z, into one TapData and reports it via DiceControllerNotifier.notifyTapReadout.
 * readPacket runs fromBytes to set results. The handle methods forward that object and need
 * parsing to have run first.
 */
package us.nortera.android.sdk.protocol.payload.notifiable;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceControllerNotifier;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.exception.DieCommunicationException;
import us.nortera.android.sdk.protocol.DataPacketFactory;
import us.nortera.android.sdk.protocol.basic.DataPacket;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.responsedata.TapData;

public class TapPacket extends DataPacket {
    @SuppressWarnings("unused")
    private static final String TAG = TapPacket.class.getSimpleName();

    public static final DataPacketFactory<TapPacket> CREATOR = new DataPacketFactory<TapPacket>() {
        @Override
        public TapPacket readPacket(Die die, byte[] data) {
            TapPacket packet = new TapPacket();
            packet.fromBytes(die, data);
            return packet;
        }

        @Override
        public TapPacket getInstance() {
            return new TapPacket();
        }
    };

    private TapData results;

    @Override
    public ByteBuffer fromBytes(Die die, byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        TapData readout = new TapData();
        readout.timestamp = Integer.reverseBytes(buffer.getInt());

        // Each axis is signed, so bytes 00 80 reverse to 0x8000, which is -32768, and bytes 01 00
        // reverse to 1.
        readout.x = Short.reverseBytes(buffer.getShort());
        readout.y = Short.reverseBytes(buffer.getShort());
        readout.z = Short.reverseBytes(buffer.getShort());

        // Ten bytes are consumed; shorter input raises BufferUnderflowException before results is
        // set.
        results = readout;
        return buffer;
    }

    @Override
    public void handleNotification(Die die)
    {
        DiceControllerNotifier.notifyTapReadout(die, results, null);
    }

    @Override
    public void handleReadResponse(Die die, int status)
    {
        if (status == 0) {
            DiceControllerNotifier.notifyTapReadout(die, results, null);
        } else {
            // On failure the parsed values still go along with the exception.
            DiceControllerNotifier.notifyTapReadout(die, results, new DieCommunicationException("Read failed", status));
        }
    }

    @Override
    public void handleNotifyResponse(Die die, int status) {
        // Forwards the status of the notify request to the event-control listeners, tagged with
        // the tap data source.
        DiceControllerNotifier.notifyDiceResponseListenersEventControlStatus(die, status, Constants.DataSource.DATA_SOURCE_TAP);
    }
}
