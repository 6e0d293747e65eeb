/*
 * Parses the reply to a notify request, which carries a single status byte, and hands that status
 * to the data reader registered for the characteristic. On the classic link the status follows the
 * 3-byte header; on LE it is the first byte of the payload. No data packet is decoded, and handle
 * asks the registry for the reader's instance to receive the status.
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

/**
 * Notify response command class. Includes status of notifications.
 */
public class NotifyResponse extends DicePacket {
    private static String TAG =  NotifyResponse.class.getSimpleName();

    public static final DicePacketFactory<NotifyResponse> CREATOR = new DicePacketFactory<NotifyResponse>() {

        @Override
        public NotifyResponse readPacket(Die die, byte[] data) {
            NotifyResponse notifyresponse = new NotifyResponse();
            // Parse failures mark the response invalid so handle skips it.
            try {
                notifyresponse.fromBytes(die, data);
            } catch (BufferUnderflowException bue) {
                notifyresponse.invalid = true;
                SDKLog.e(TAG, "Buffer underflow", bue);

            } catch (InvalidPacketException ipe) {
                notifyresponse.invalid = true;
                SDKLog.e(TAG, "Invalid packet", ipe);
            } catch (Exception e) {
                notifyresponse.invalid = true;
                SDKLog.e(TAG, "Invalid packet", e);
            }
            return notifyresponse;
        }

        @Override
        public NotifyResponse readPacket(Die die, byte[] data, UUID uuid, int opcode) {
            NotifyResponse notifyResponse = new NotifyResponse();
            notifyResponse.setUuidLE(uuid);
            // Unlike the two-argument path, exceptions from fromBytes are not caught here.
            notifyResponse.setOpcode(opcode);
            notifyResponse.fromBytes(die, data);

            return (notifyResponse);
        }
    };

    /** Status of operation */
    int status = 0;

    @Override
    public ByteBuffer fromBytes(Die die, byte[] data) {
        ByteBuffer buffer;

        if (!BluetoothManipulator.BluetoothLECheck) {
            buffer = super.fromBytes(die, data);
        } else {
            buffer = ByteBuffer.wrap(data);
        }

        // The status is a signed byte, so 0xFF reads as -1, and an empty payload throws
        // BufferUnderflowException.
        status = buffer.get();
        return buffer;
    }

    @Override
    public void handle(Die die) {
        if (!invalid) {
            // The lookup key must match the mode fromBytes parsed with: the full UUID on LE, the
            // short UUID otherwise.
            if (BluetoothManipulator.BluetoothLECheck) {
                DiceController.getDataReadersLE(this.getUuidLE()).getInstance().handleNotifyResponse(die, status);
            } else {
                DiceController.getDataReaders(getUUID()).getInstance().handleNotifyResponse(die, status);
            }
        }
    }
}
