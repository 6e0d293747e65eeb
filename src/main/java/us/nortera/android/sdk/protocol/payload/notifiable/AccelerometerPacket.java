/*
 * Decodes an accelerometer payload into one AccelerometerData per set bit in a flags byte, and
 * hands each one to DiceControllerNotifier. CREATOR.readPacket builds a packet and runs fromBytes,
 * which stores the decoded array in results. The three handle methods then read that array, so
 * fromBytes must run before any of them. Multi-byte fields arrive little-endian and are flipped
 * with reverseBytes, because ByteBuffer reads big-endian by default.
 */
package us.nortera.android.sdk.protocol.payload.notifiable;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceControllerNotifier;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.exception.DieCommunicationException;
import us.nortera.android.sdk.protocol.DataPacketFactory;
import us.nortera.android.sdk.protocol.basic.DataPacket;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.responsedata.AccelerometerData;

public class AccelerometerPacket extends DataPacket {
    @SuppressWarnings("unused")
    private static final String TAG = AccelerometerPacket.class.getSimpleName();

    /**
     * readPacket returns a parsed packet; getInstance returns one whose results is still null.
     */
    public static final DataPacketFactory<AccelerometerPacket> CREATOR = new DataPacketFactory<AccelerometerPacket>() {
        @Override
        public AccelerometerPacket readPacket(Die die, byte[] data) {
            AccelerometerPacket packet = new AccelerometerPacket();
            packet.fromBytes(die, data);
            return packet;
        }

        @Override
        public AccelerometerPacket getInstance() {
            return new AccelerometerPacket();
        }
    };

    private AccelerometerData[] results;

    @Override
    public ByteBuffer fromBytes(Die die, byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);

        // One shared 4-byte timestamp heads the payload; bytes 01 00 00 00 read as 0x01000000 and
        // reverse to 1.
        long timestamp = Integer.reverseBytes(buffer.getInt());
        // The byte is sign-extended to an int, but bits 0 to 7 still match the wire byte, so both
        // loops below see the same eight flags.
        int flags = buffer.get();
        // number of readouts is packed in the flags
        int readoutCount = 0;
        // Counting set bits sizes the array before reading; flags 0x05 has bits 0 and 2 set, which
        // gives 2 readouts.
        for (int i = 0; i < 8; i++) {
            readoutCount += flags >> i & 0x1;
        }
        AccelerometerData[] readouts = new AccelerometerData[readoutCount];

        readoutCount = 0;

        // Readouts are read in ascending bit order, six bytes each; for 0x05 the payload is 4 + 1
        // + 12 = 17 bytes, and a shorter array raises BufferUnderflowException.
        for (int i = 0; i < 8; i++) {
            if (((1 << i) & flags) != 0) {
                readouts[readoutCount] = new AccelerometerData();
                // Each readout keeps only its own bit, so for 0x05 the flags are 1 and then 4.
                readouts[readoutCount].flags = (1 << i) & flags;
                readouts[readoutCount].timestamp = timestamp;
                readouts[readoutCount].x = Short.reverseBytes(buffer.getShort());
                readouts[readoutCount].y = Short.reverseBytes(buffer.getShort());
                readouts[readoutCount].z = Short.reverseBytes(buffer.getShort());
                readoutCount++;
            }
        }
        results = readouts;
        // The position now sits just past the last readout, at 17 in the 0x05 example.
        return buffer;
    }


    @Override
    public void handleNotification(Die die)
    {
        // There is one callback per readout; with flags 0 the array is empty and no listener is
        // called.
        for (int i = 0; i < results.length; i++)
        {
            DiceControllerNotifier.notifyAccelerometerReadout(die, results[i], null);
        }
    }

    @Override
    public void handleReadResponse(Die die, int status)
    {
        if (status == 0) {
            for (int i = 0; i < results.length; i++)
            {
                DiceControllerNotifier.notifyAccelerometerReadout(die, results[i], null);
            }
        } else {
            // On failure a single callback with a null readout carries the status instead of the
            // parsed values.
            DiceControllerNotifier.notifyAccelerometerReadout(die, null, new DieCommunicationException("Read failed", status));
        }
    }

    @Override
    public void handleNotifyResponse(Die die, int status)
    {
        // Forwards the status of the notify request to the event-control listeners, tagged with
        // the accelerometer data source.
        DiceControllerNotifier.notifyDiceResponseListenersEventControlStatus(die, status, Constants.DataSource.DATA_SOURCE_ACCELEROMETER);
    }
}
