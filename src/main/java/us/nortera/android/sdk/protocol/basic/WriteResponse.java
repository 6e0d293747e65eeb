/*
 * Parses the reply to a write request, a status byte, and passes that status to the registered
 * data reader's instance through handleWriteResponse. The two-argument factory reads a 3-byte
 * header and then the status. The four-argument factory parses nothing and takes the status from
 * its opcode argument.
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

public class WriteResponse extends DicePacket {
    private static String TAG = WriteResponse.class.getSimpleName();

    public static final DicePacketFactory<WriteResponse> CREATOR = new DicePacketFactory<WriteResponse>() {

        @Override
        public WriteResponse readPacket(Die die, byte[] data) {
            WriteResponse writeResponse = new WriteResponse();
            try {
                writeResponse.fromBytes(die, data);
            } catch (BufferUnderflowException bue) {
                writeResponse.invalid = true;
                SDKLog.e(TAG, "Buffer underflow", bue);

            } catch (InvalidPacketException ipe) {
                writeResponse.invalid = true;
                SDKLog.e(TAG, "Invalid packet", ipe);
            } catch (Exception e) {
                writeResponse.invalid = true;
                SDKLog.e(TAG, "Invalid packet", e);
            }
            return writeResponse;
        }

        @Override
        public WriteResponse readPacket(Die die, byte[] data, UUID uuid, int opcode) {
            WriteResponse writeResponse = new WriteResponse();
            writeResponse.setOpcode(0x02);
            writeResponse.status = opcode;
            writeResponse.setUuidLE(uuid);
            // The data argument is not read on this path, and the opcode is fixed at 2.
            return (writeResponse);
        }
    };

    int status = 0;

    @Override
    public ByteBuffer fromBytes(Die die, byte[] data) {
        // The header is read whatever the LE flag says, so payloads shorter than 4 bytes throw
        // BufferUnderflowException and the two-argument factory marks the packet invalid.
        ByteBuffer buffer = super.fromBytes(die, data);
        status = buffer.get();
        return buffer;
    }

    @Override
    public void handle(Die die) {
        if (!invalid) {
            // The lookup key follows the LE flag: the full UUID when it is set, the short UUID
            // otherwise.
            if (BluetoothManipulator.BluetoothLECheck) {
                DiceController.getDataReadersLE(this.getUuidLE()).getInstance().handleWriteResponse(die, status);
            } else {
                DiceController.getDataReaders(getUUID()).getInstance().handleWriteResponse(die, status);
            }
        }
    }
}
