/*
 * Decodes a capacitive proximity payload into one ProximityData that holds a timestamp and one
 * unsigned byte per die face, then reports it through DiceControllerNotifier. readPacket parses
 * via fromBytes, which fills results. The handle methods only forward that object, so fromBytes
 * must have run first. The payload carries no count of its own; the number of bytes read comes
 * from the die's face count.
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
import us.nortera.android.sdk.responsedata.ProximityData;

public class CapacitySensorPacket extends DataPacket {
    @SuppressWarnings("unused")
    private static final String TAG = CapacitySensorPacket.class.getSimpleName();

    public static final DataPacketFactory<CapacitySensorPacket> CREATOR = new DataPacketFactory<CapacitySensorPacket>() {
        @Override
        public CapacitySensorPacket readPacket(Die die, byte[] data) {
            CapacitySensorPacket packet = new CapacitySensorPacket();
            packet.fromBytes(die, data);
            return packet;
        }

        @Override
        public CapacitySensorPacket getInstance() {
            return new CapacitySensorPacket();
        }
    };

    private ProximityData results;

    @Override
    public ByteBuffer fromBytes(Die die, byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        ProximityData readout = new ProximityData();
        readout.timestamp = Integer.reverseBytes(buffer.getInt());

        // Because the payload has no length field, a 6-face die expects 4 + 6 = 10 bytes, and
        // fewer raise BufferUnderflowException.
        int result_count = die.getFaceCount();
        SDKLog.d(TAG, "Received " + result_count + " results in readout");

        int[] values = new int[result_count];
        for (int j = 0; j < result_count; j++) {
            // Masking keeps each reading in 0 to 255, so byte 0xFF becomes 255 rather than -1.
            values[j] = buffer.get() & 0xff;
        }
        readout.readouts = values;
        results = readout;
        // After a full parse the position equals 4 plus the face count; any extra bytes are left
        // unread.
        return buffer;
    }


    @Override
    public void handleNotification(Die die)
    {
        DiceControllerNotifier.notifyCapacitiveReadout(die, results, null);
    }

    @Override
    public void handleReadResponse(Die die, int status)
    {
        if (status == 0) {
            DiceControllerNotifier.notifyCapacitiveReadout(die, results, null);
        } else {
            // The parsed results still go along with the exception, so a listener receives both.
            DiceControllerNotifier.notifyCapacitiveReadout(die, results, new DieCommunicationException("Read failed", status));
        }
    }

    @Override
    public void handleNotifyResponse(Die die, int status)
    {
        // Forwards the status of the notify request to the event-control listeners, tagged with
        // the capacitive data source.
        DiceControllerNotifier.notifyDiceResponseListenersEventControlStatus(die, status, Constants.DataSource.DATA_SOURCE_CAPACITIVE);
    }
}
