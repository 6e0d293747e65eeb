/*
 * Decodes a temperature payload, a 4-byte little-endian timestamp and a little-endian signed
 * 16-bit value in tenths, into one TemperatureData and reports it through
 * DiceControllerNotifier.notifyThermometerReadout. readPacket runs fromBytes to set results. The
 * handle methods forward that object and so depend on parsing first.
 */
package us.nortera.android.sdk.protocol.payload.notifiable;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceControllerNotifier;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.exception.DieCommunicationException;
import us.nortera.android.sdk.protocol.DataPacketFactory;
import us.nortera.android.sdk.protocol.basic.DataPacket;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.responsedata.TemperatureData;

public class TemperaturePacket extends DataPacket {
    @SuppressWarnings("unused")
    private static final String TAG = TemperaturePacket.class.getSimpleName();

    public static final DataPacketFactory<TemperaturePacket> CREATOR = new DataPacketFactory<TemperaturePacket>() {
        @Override
        public TemperaturePacket readPacket(Die die, byte[] data) {
            TemperaturePacket packet = new TemperaturePacket();
            packet.fromBytes(die, data);
            return packet;
        }

        @Override
        public TemperaturePacket getInstance() {
            return new TemperaturePacket();
        }
    };

    private TemperatureData results;

    @Override
    public ByteBuffer fromBytes(Die die, byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        TemperatureData readout = new TemperatureData();
        // Bytes 0A 00 00 00 read as 0x0A000000 and reverse to 10.
        readout.timestamp = Integer.reverseBytes(buffer.getInt());

        // Bytes 0xEB 0x00 reverse to 235.
        // The raw value is in tenths of a unit: 235 becomes 23.5f and -50 becomes -5.0f.
        readout.temperature = Short.reverseBytes(buffer.getShort()) / 10.0f;

        // Six bytes are consumed; shorter input raises BufferUnderflowException before results is
        // set.
        results = readout;
        return buffer;
    }

    @Override
    public void handleNotification(Die die)
    {
        DiceControllerNotifier.notifyThermometerReadout(die, results, null);
    }

    @Override
    public void handleReadResponse(Die die, int status) {
        if (status == 0) {
            DiceControllerNotifier.notifyThermometerReadout(die, results, null);
        } else {
            // On failure the parsed reading still goes along with the exception, so a listener
            // receives both.
            DiceControllerNotifier.notifyThermometerReadout(die, results, new DieCommunicationException("Read failed", status));
        }
    }

    @Override
    public void handleNotifyResponse(Die die, int status)
    {
        // Forwards the status of the notify request to the event-control listeners, tagged with
        // the temperature data source.
        DiceControllerNotifier.notifyDiceResponseListenersEventControlStatus(die, status, Constants.DataSource.DATA_SOURCE_TEMPERATURE);
    }
}
