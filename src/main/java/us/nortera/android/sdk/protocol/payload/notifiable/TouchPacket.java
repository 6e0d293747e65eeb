/*
 * Decodes a touch notification from a die into TouchData and forwards it to the dice controller's
 * listeners. CREATOR builds a packet from raw bytes by calling fromBytes, which stores the decoded
 * readout in results. The handle methods then pass that stored readout on, so fromBytes must run
 * first or listeners receive null. The notification and read-response paths report capacitive
 * status, while the notify-response path reports event-control status tagged with the touch data
 * source.
 */
package us.nortera.android.sdk.protocol.payload.notifiable;

import android.bluetooth.BluetoothGatt;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceControllerNotifier;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.SDKLog;
import us.nortera.android.sdk.exception.DieCommunicationException;
import us.nortera.android.sdk.protocol.DataPacketFactory;
import us.nortera.android.sdk.protocol.basic.DataPacket;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.responsedata.TouchData;

public class TouchPacket extends DataPacket {//BLUETOOTH
    private static final String TAG = TouchPacket.class.getSimpleName();
    // Variables

    private TouchData results;

    // Construction

    public static final DataPacketFactory<TouchPacket> CREATOR = new DataPacketFactory<TouchPacket>() {
        @Override
        public TouchPacket readPacket(Die die, byte[] data) {
            TouchPacket packet = new TouchPacket();
            packet.fromBytes(die, data);
            return packet;
        }
        @Override
        public TouchPacket getInstance() {
            return new TouchPacket();
        }
    };

    // Public API

    /*
        Byte #   Contents
        0 - 3     Current Time
        4 - 7     Current State Mask
        8 - 11    Change Mask
    */
    @Override
    public ByteBuffer fromBytes(Die die, byte[] data) {
        // Needs at least 12 bytes; fewer make getInt throw BufferUnderflowException before results
        // is replaced. Each word arrives little-endian, so reverseBytes flips the big-endian read:
        // bytes 05 00 00 00 read as 0x05000000 and become 5.
        ByteBuffer buffer = ByteBuffer.wrap(data);

        TouchData readout = new TouchData();
        readout.timestamp = Integer.reverseBytes(buffer.getInt());
        readout.current_state_mask = Integer.reverseBytes(buffer.getInt());
        readout.change_mask = Integer.reverseBytes(buffer.getInt());
        SDKLog.d(TAG, "released: " + Long.toHexString(readout.current_state_mask)
                + " time: " + readout.timestamp);

        this.results = readout;
        return buffer;
    }


    @Override
    public void handleNotification(Die die) {
        DiceControllerNotifier.notifyDiceResponseListenersCapacitiveStatus(die, results, null);
    }

    @Override
    public void handleReadResponse(Die die, int status) {
        // A failed read still forwards the last parsed results, alongside an exception holding the
        // GATT status.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            DiceControllerNotifier.notifyDiceResponseListenersCapacitiveStatus(die, results, null);
        } else {
            DiceControllerNotifier.notifyDiceResponseListenersCapacitiveStatus(die, results,
                    new DieCommunicationException("Read failed", status));
        }
    }

    @Override
    public void handleNotifyResponse(Die die, int status) {
        DiceControllerNotifier.notifyDiceResponseListenersEventControlStatus(
                die, status, Constants.DataSource.DATA_SOURCE_TOUCH);
    }
}
