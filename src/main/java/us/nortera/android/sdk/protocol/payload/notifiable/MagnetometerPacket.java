/*
 * Decodes a magnetometer payload into an array of MagnetometerData, one per set bit in a flags
 * byte, all sharing one timestamp, and reports each through DiceControllerNotifier. readPacket
 * parses with fromBytes, which fills results; the handle methods iterate that array, so they need
 * fromBytes to have run. The layout is a 4-byte timestamp and a flags byte, then six bytes of
 * little-endian x, y and z per set bit, in ascending bit order.
 */
package us.nortera.android.sdk.protocol.payload.notifiable;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceControllerNotifier;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.exception.DieCommunicationException;
import us.nortera.android.sdk.protocol.DataPacketFactory;
import us.nortera.android.sdk.protocol.basic.DataPacket;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.responsedata.MagnetometerData;

public class MagnetometerPacket extends DataPacket {
    public static final DataPacketFactory<MagnetometerPacket> CREATOR = new DataPacketFactory<MagnetometerPacket>() {
        @Override
        public MagnetometerPacket readPacket(Die die, byte[] data) {
            MagnetometerPacket packet = new MagnetometerPacket();
            packet.fromBytes(die, data);
            return packet;
        }

        @Override
        public MagnetometerPacket getInstance() {
            return new MagnetometerPacket();
        }
    };

    /**
     * This is null until fromBytes runs; after that its length equals the number of set flag bits.
     */
    private MagnetometerData[] results;
    @Override
    public ByteBuffer fromBytes(Die die, byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);

        long timestamp = Integer.reverseBytes(buffer.getInt());
        int flags = buffer.get();
        // The bit count sizes the array; flags 0x83 reads as a negative int, but only bits 0 to 7
        // are tested, and bits 0, 1 and 7 give 3 readouts.
        int readoutCount = 0;
        for (int i = 0; i < 8; i++) {
            readoutCount += flags >> i & 0x1;
        }
        MagnetometerData[] readouts = new MagnetometerData[readoutCount];

        // The count is reset so that it can serve as the write index into the array.
        readoutCount = 0;
        for (int i = 0; i < 8; i++) {
            if (((1 << i) & flags) != 0) {
                readouts[readoutCount] = new MagnetometerData();
                // Each entry keeps only its own bit, so 0x83 yields flags of 1, 2 and 128.
                readouts[readoutCount].flags = (1 << i) & flags;
                readouts[readoutCount].timestamp = timestamp;
                readouts[readoutCount].x = Short.reverseBytes(buffer.getShort());
                readouts[readoutCount].y = Short.reverseBytes(buffer.getShort());
                // For 0x83 the parse consumes 4 + 1 + 18 = 23 bytes; a shorter array raises
                // BufferUnderflowException.
                readouts[readoutCount].z = Short.reverseBytes(buffer.getShort());
                readoutCount++;
            }
        }
        results = readouts;
        return buffer;
    }

    @Override
    public void handleNotification(Die die)
    {
        // With flags 0 the array is empty and no listener is called.
        for (int i = 0; i < results.length; i++) {
            DiceControllerNotifier.notifyMagnetometerReadout(die, results[i], null);
        }
    }

    @Override
    public void handleReadResponse(Die die, int status)
    {
        if (status == 0) {
            for (int i = 0; i < results.length; i++) {
                DiceControllerNotifier.notifyMagnetometerReadout(die, results[i], null);
            }
        } else {
            // On failure a single callback with a null readout reports the status.
            DiceControllerNotifier.notifyMagnetometerReadout(die, null, new DieCommunicationException("Read failed", status));
        }
    }

    @Override
    public void handleNotifyResponse(Die die, int status)
    {
        // Forwards the status of the notify request to the event-control listeners, tagged with
        // the magnetometer data source.
        DiceControllerNotifier.notifyDiceResponseListenersEventControlStatus(die, status, Constants.DataSource.DATA_SOURCE_MAGNETOMETER);
    }
}
