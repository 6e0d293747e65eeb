/*
 * Parses the reply to a read request: a status and, when the status is 0, a body decoded by the
 * data reader registered for the characteristic. handle then passes the data packet and the status
 * to its handleReadResponse. On the classic link the status byte follows the header. On LE the
 * status comes from the opcode argument of the four-argument factory and the whole payload is
 * body.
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

public class ReadResponse extends DicePacket {
    private static String TAG = ReadResponse.class.getSimpleName();

    public static final DicePacketFactory<ReadResponse> CREATOR = new DicePacketFactory<ReadResponse>() {
        @Override
        public ReadResponse readPacket(Die die, byte[] data) {
            ReadResponse readResponse = new ReadResponse();
            try {
                readResponse.fromBytes(die, data);
            } catch (BufferUnderflowException bue) {
                readResponse.invalid = true;
                SDKLog.e(TAG, "Buffer underflow", bue);

            } catch (InvalidPacketException ipe) {
                readResponse.invalid = true;
                SDKLog.e(TAG, "Invalid packet", ipe);
            } catch (Exception e) {
                readResponse.invalid = true;
                SDKLog.e(TAG, "Invalid packet", e);
            }
            return readResponse;
        }

        @Override
        public ReadResponse readPacket(Die die, byte[] data, UUID uuid, int opcode) {
            ReadResponse readResponse = new ReadResponse();
            readResponse.setUuidLE(uuid);
            // The opcode is fixed at 4 and the opcode argument becomes the status, which must be
            // set before fromBytes reads it on LE.
            readResponse.setOpcode(4);
            readResponse.status = opcode;
            readResponse.fromBytes(die, data);

            return (readResponse);
        }
    };

    public DataPacket packetdata;
    public int status = 0;

    @Override
    public ByteBuffer fromBytes(Die die, byte[] data) {
        ByteBuffer buffer;

        if (!BluetoothManipulator.BluetoothLECheck) {
            buffer = super.fromBytes(die, data);
            status = buffer.get();
            // A non-zero status means there is no body, and the reader's instance stands in so
            // handle still has a target for the status.
            if (status == 0) {
                /** Body is Data Packet. */
                byte[] b = new byte[buffer.remaining()];
                buffer.get(b);
                packetdata = DiceController.getDataReaders(getUUID()).readPacket(die, b);
            } else {
                packetdata = DiceController.getDataReaders(getUUID()).getInstance();
            }
        } else {
            // On LE the status is whatever was set beforehand. Through the two-argument factory it
            // stays 0, so the payload is always decoded there.
            if (status == 0) {
                packetdata = DiceController.getDataReadersLE(getUuidLE()).readPacket(die, data);
                buffer = ByteBuffer.wrap(data);
            } else {
                packetdata = DiceController.getDataReadersLE(getUuidLE()).getInstance();
                buffer = ByteBuffer.allocate(0);
            }
        }
        return buffer;
    }

    @Override
    public void handle(Die die) {
        if (!invalid) {
            packetdata.handleReadResponse(die, status);
        }
    }
}
