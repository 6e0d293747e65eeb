/*
 * Parses an incoming notification and forwards it to the data packet type registered for its
 * characteristic. On the classic link the 3-byte header is read first and only the remaining body
 * goes to the reader found by short UUID. On LE the whole payload goes to the reader found by full
 * UUID. handle passes the decoded data packet to its handleNotification unless parsing failed.
 */
package us.nortera.android.sdk.protocol.basic;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.UUID;

import us.nortera.android.sdk.BluetoothManipulator;
import us.nortera.android.sdk.DiceController;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.SDKLog;
import us.nortera.android.sdk.protocol.DicePacketFactory;

public class Notification extends DicePacket {
    private static String TAG = Notification.class.getSimpleName();
    public static final DicePacketFactory<Notification> CREATOR = new DicePacketFactory<Notification>() {
        @Override
        public Notification readPacket(Die die, byte[] data) {
            Notification notification = new Notification();
            // Any exception from parsing marks the packet invalid instead of propagating, so
            // handle later does nothing.
            try {
                notification.fromBytes(die, data);
            } catch (BufferUnderflowException bue) {
                notification.invalid = true;
                SDKLog.e(TAG, "Buffer underflow", bue);

            } catch (InvalidPacketException ipe) {
                notification.invalid = true;
                SDKLog.e(TAG, "Invalid packet", ipe);
            } catch (Exception e) {
                notification.invalid = true;
                SDKLog.e(TAG, "Invalid packet", e);
            }
            return notification;
        }

        @Override
        public Notification readPacket(Die die, byte[] data, UUID uuid, int opcode) {
            Notification notification = new Notification();


            notification.setUuidLE(uuid);
            // The opcode is fixed at 7 whatever the caller passes, and exceptions from fromBytes
            // reach the caller here because nothing catches them.
            notification.setOpcode(7);

            notification.fromBytes(die, data);

            return notification;
        }
    };

    public DataPacket packetdata;

    @Override
    public ByteBuffer fromBytes(Die die, byte[] data) {
        ByteBuffer buffer;

        if (!BluetoothManipulator.BluetoothLECheck) {
            buffer = super.fromBytes(die, data);

            /** Body is Data Packet. */
            byte[] b = new byte[buffer.remaining()];
            buffer.get(b);
            packetdata = DiceController.getDataReaders(getUUID()).readPacket(die, b);
        } else {
            packetdata = DiceController.getDataReadersLE(getUuidLE()).readPacket(die, data);
            // The returned buffer is at position 0 on LE but at the end of the body on the classic
            // link.
            buffer = ByteBuffer.wrap(data);
        }

        return (buffer);
    }

    @Override
    public void handle(Die die) {
        if (!invalid) {
            packetdata.handleNotification(die);
        }

    }
}
