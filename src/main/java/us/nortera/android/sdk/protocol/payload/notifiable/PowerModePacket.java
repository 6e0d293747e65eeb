/*
 * Decodes a power-mode payload, a 4-byte little-endian timestamp and one unsigned mode byte, into
 * a PowerModeData and reports it via DiceControllerNotifier.notifyPowerModeReadout. readPacket
 * runs fromBytes to set results. The handle methods forward that object, so parsing must come
 * first.
 */
package us.nortera.android.sdk.protocol.payload.notifiable;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceControllerNotifier;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.exception.DieCommunicationException;
import us.nortera.android.sdk.protocol.DataPacketFactory;
import us.nortera.android.sdk.protocol.basic.DataPacket;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.responsedata.PowerModeData;

public class PowerModePacket extends DataPacket {
    @SuppressWarnings("unused")
    private static final String TAG = PowerModePacket.class.getSimpleName();

    public static final DataPacketFactory<PowerModePacket> CREATOR = new DataPacketFactory<PowerModePacket>() {
        @Override
        public PowerModePacket readPacket(Die die, byte[] data) {
            PowerModePacket packet = new PowerModePacket();
            packet.fromBytes(die, data);
            return packet;
        }

        @Override
        public PowerModePacket getInstance() {
            return new PowerModePacket();
        }
    };

    private PowerModeData results;

    @Override
    public ByteBuffer fromBytes(Die die, byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        PowerModeData readout = new PowerModeData();
        readout.timestamp = Integer.reverseBytes(buffer.getInt());

        // The byte is masked to 0 to 255 before Constants.PowerMode.getType maps it to a mode, so
        // 0x80 is looked up as 128 rather than -128.
        readout.mode = Constants.PowerMode.getType(buffer.get() & 0xff);
        results = readout;
        // Five bytes are consumed; shorter input raises BufferUnderflowException before results is
        // set.
        return buffer;
    }

    @Override
    public void handleNotification(Die die)
    {
        DiceControllerNotifier.notifyPowerModeReadout(die, results, null);
    }

    @Override
    public void handleReadResponse(Die die, int status) {
        if (status == 0) {
            DiceControllerNotifier.notifyPowerModeReadout(die, results, null);
        } else {
            // On failure the parsed mode still goes along with the exception.
            DiceControllerNotifier.notifyPowerModeReadout(die, results, new DieCommunicationException("Read failed", status));
        }
    }

    @Override
    public void handleNotifyResponse(Die die, int status)
    {
        // Forwards the status of the notify request to the event-control listeners, tagged with
        // the power-mode data source.
        DiceControllerNotifier.notifyDiceResponseListenersEventControlStatus(die, status, Constants.DataSource.DATA_SOURCE_POWER_MODE);
    }
}
