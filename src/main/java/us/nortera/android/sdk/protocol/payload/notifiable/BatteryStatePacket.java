/*
 * Parses one battery readout, from a read reply or a notification, and passes it to the listeners,
 * with an exception when a read fails. fromBytes must run before any handler so that results is
 * set; CREATOR.readPacket does this, but a packet from getInstance keeps results null.
 * handleNotifyResponse reports the status of a notify request for the battery, tagged with the
 * battery data source.
 */
package us.nortera.android.sdk.protocol.payload.notifiable;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceControllerNotifier;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.exception.DieCommunicationException;
import us.nortera.android.sdk.protocol.DataPacketFactory;
import us.nortera.android.sdk.protocol.basic.DataPacket;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.responsedata.BatteryStateData;

/**
 * Parses one battery readout: a 4-byte little-endian timestamp, then the state byte.
 */
public class BatteryStatePacket extends DataPacket {
    @SuppressWarnings("unused")
    private static final String TAG = BatteryStatePacket.class.getSimpleName();

    public static final DataPacketFactory<BatteryStatePacket> CREATOR = new DataPacketFactory<BatteryStatePacket>() {
        @Override
        public BatteryStatePacket readPacket(Die die, byte[] data) {
            BatteryStatePacket packet = new BatteryStatePacket();
            packet.fromBytes(die, data);
            return packet;
        }

        @Override
        public BatteryStatePacket getInstance() {
            return new BatteryStatePacket();
        }
    };

    private BatteryStateData results;

    @Override
    public ByteBuffer fromBytes(Die die, byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        BatteryStateData readout = new BatteryStateData();
        // ByteBuffer reads big-endian by default, so reverseBytes turns the four bytes into a
        // little-endian value: bytes 01 00 00 00 give 1, not 16777216.
        readout.timestamp = Integer.reverseBytes(buffer.getInt());
        // The state byte is masked to 0 to 255.
        readout.state = buffer.get() & 0xff;
        results = readout;
        return buffer;
    }

    @Override
    public void handleNotification(Die die)
    {
        // A notification carries no status, so it is reported as a success, with a null exception.
        DiceControllerNotifier.notifyBatteryStateReadout(die, results, null);
    }

    @Override
    public void handleReadResponse(Die die, int status) {
        if (status == 0) {
            DiceControllerNotifier.notifyBatteryStateReadout(die, results, null);
        } else {
            // results is passed on failure too; it holds whatever fromBytes parsed, or null if
            // fromBytes never ran.
            DiceControllerNotifier.notifyBatteryStateReadout(die, results, new DieCommunicationException("Read failed", status));
        }
    }

    @Override
    public void handleNotifyResponse(Die die, int status)
    {
        DiceControllerNotifier.notifyDiceResponseListenersEventControlStatus(die, status, Constants.DataSource.DATA_SOURCE_BATTERY);
    }
}
