/*
 * Decodes a roll payload into one RollData and reports it through
 * DiceControllerNotifier.notifyRoll. The layout is a 4-byte little-endian timestamp, a
 * little-endian signed 16-bit duration, a flags byte and a face byte, 8 bytes in all. readPacket
 * runs fromBytes, which sets rolls; the handle methods forward that object, so they depend on
 * parsing having run.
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
import us.nortera.android.sdk.responsedata.RollData;

public class RollPacket extends DataPacket {
    @SuppressWarnings("unused")
    private static final String TAG = RollPacket.class.getSimpleName();
    public static final DataPacketFactory<RollPacket> CREATOR = new DataPacketFactory<RollPacket>() {
        @Override
        public RollPacket readPacket(Die die, byte[] data) {
            RollPacket packet = new RollPacket();
            packet.fromBytes(die, data);
            return packet;
        }

        @Override
        public RollPacket getInstance() {
            return new RollPacket();
        }
    };

    private RollData rolls;

    @Override
    public ByteBuffer fromBytes(Die die, byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        RollData roll = new RollData();
        roll.timestamp = Integer.reverseBytes(buffer.getInt());
        // Bytes 2C 01 read as 0x2C01 and reverse to 0x012C, a duration of 300.
        roll.duration = Short.reverseBytes(buffer.getShort());
        // Both single-byte fields are masked to 0 to 255, so 0xFF reads as 255.
        roll.flags = buffer.get() & 0xff;
        roll.face = buffer.get() & 0xff;
        // Every value is logged in hex, so a duration of 300 prints as 12c.
        SDKLog.d(TAG, "[RollPacketParser] " +
                "Roll: " +
                " Face: " + Integer.toHexString(roll.face)
                + " Duration: " + Integer.toHexString(roll.duration)
                + " Flags: " + Integer.toHexString(roll.flags)
                + " Timestamp: " + Long.toHexString(roll.timestamp));
        rolls = roll;
        // The position is 8 after a full parse; fewer bytes raise BufferUnderflowException before
        // rolls is set.
        return buffer;
    }

    @Override
    public void handleNotification(Die die)
    {
        DiceControllerNotifier.notifyRoll(die, rolls, null);
    }

    @Override
    public void handleReadResponse(Die die, int status)
    {
        if (status == 0) {
            DiceControllerNotifier.notifyRoll(die, rolls, null);
        } else {
            // The parsed roll goes along with the exception, so a listener receives both.
            DiceControllerNotifier.notifyRoll(die, rolls, new DieCommunicationException("Read failed", status));
        }
    }

    @Override
    public void handleNotifyResponse(Die die, int status)
    {
        // Forwards the status of the notify request to the event-control listeners, tagged with
        // the roll data source.
        DiceControllerNotifier.notifyDiceResponseListenersEventControlStatus(die, status, Constants.DataSource.DATA_SOURCE_ROLL);
    }
}
