/*
 * Wraps an internal-storage payload in a request or response frame. For sending, the
 * three-argument constructor stores an opcode, a 16-bit type and a payload, and getData serializes
 * them in that order. For receiving, fromBytes reads a status byte and a two-byte code, picks a
 * payload reader by matching that code against the ISType constants, and keeps the parsed payload
 * in packet. A successful write triggers a read of the persistent-storage characteristic, and that
 * read's response reaches handleReadResponse, which hands off to the payload or reports failure.
 */
package us.nortera.android.sdk.protocol.payload.storage;

import android.bluetooth.BluetoothGatt;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import us.nortera.android.sdk.BluetoothManipulator;
import us.nortera.android.sdk.DiceController;
import us.nortera.android.sdk.DiceControllerNotifier;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.protocol.InternalStoragePacketFactory;
import us.nortera.android.sdk.protocol.StorageSelectionFactory;
import us.nortera.android.sdk.protocol.basic.ReadRequest;
import us.nortera.android.sdk.protocol.constants.ISConstants;
import us.nortera.android.sdk.protocol.constants.UUIDs;
import us.nortera.android.sdk.protocol.payload.storage.payload.AccelelometerCalibrationPacket;
import us.nortera.android.sdk.protocol.payload.storage.payload.BrandPacket;
import us.nortera.android.sdk.protocol.payload.storage.payload.DeviceNamePacket;
import us.nortera.android.sdk.protocol.payload.storage.payload.EndAnimationPacket;
import us.nortera.android.sdk.protocol.payload.storage.payload.LEDCalibrationPacket;
import us.nortera.android.sdk.protocol.payload.storage.payload.MagnetometerCalibrationPacket;
import us.nortera.android.sdk.protocol.payload.storage.payload.RestoreDefaultsISPacket;
import us.nortera.android.sdk.protocol.payload.storage.payload.ValidationLevelPacket;

public class InternalStorageRequestPacket extends StoragePacketSelection {
    private static String TAG = InternalStorageRequestPacket.class.getSimpleName();

    // Status codes

    public final static int PS_STAT_OK = 0x00;
    public final static int PS_STAT_ERRWRITE = 0x21;
    public final static int PS_STAT_ERRREAD = 0xFF;

    /**
     * Status byte from the last parsed response; handleReadResponse treats only PS_STAT_OK as
     * success.
     */
    int ISStatus;
    int ISOpcode;
    int type;
    InternalStoragePacket packet;

    public static final StorageSelectionFactory<InternalStorageRequestPacket> CREATOR = new StorageSelectionFactory<InternalStorageRequestPacket>() {
        @Override
        public InternalStorageRequestPacket readPacket(Die die, byte[] data) {
            InternalStorageRequestPacket packet = new InternalStorageRequestPacket();
            packet.fromBytes(die, data);
            return packet;
        }

        @Override
        public InternalStorageRequestPacket getInstance() {
            return new InternalStorageRequestPacket();
        }
    };

    /**
     * Used by CREATOR for incoming data; fields stay at their defaults until fromBytes runs, and
     * getData needs packet to be set.
     */
    public InternalStorageRequestPacket() {}

    public InternalStorageRequestPacket(int opcode, int type, InternalStoragePacket packet) {
        this.ISOpcode = opcode;
        this.type = type;
        this.packet = packet;
    }

    @Override
    public ByteBuffer getData() {
        // The base frame is empty, so the layout is opcode, type low byte, type high byte, then
        // payload. The cast to Buffer calls the rewind declared there, so the call links on
        // runtimes whose ByteBuffer does not override it.
        ByteBuffer parent = super.getData();
        ((Buffer) parent).rewind();

        ByteBuffer byteData = packet.getData();
        // The buffer always has room for the payload, but the payload is written only for opcode
        // ISOpcodeWrite. For any other opcode those trailing bytes stay zero.
        ByteBuffer result = ByteBuffer.allocate(parent.capacity() + 3 + byteData.capacity()); // 1 (Opcode) + 2  (type)
        result.put(parent.array());

        result.put((byte)(ISOpcode & 0xff));
        result.put((byte)(type & 0xff));
        // Type is written little-endian: 0x0102 becomes 02 then 01. Bits above the low 16 are
        // dropped.
        result.put((byte)((type & 0xff00) >> 8));

        if (ISOpcode == ISConstants.ISOpcodeWrite) result.put(byteData.array());
        // The position is left at the end of the written bytes; the buffer is not flipped.
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof InternalStorageRequestPacket) {
            InternalStorageRequestPacket lp = (InternalStorageRequestPacket) o;
            // Only the opcode is compared, so requests with different types or payloads but the
            // same opcode are equal.
            return (this.ISOpcode == lp.ISOpcode);
        } else {

            return false;
        }
    }

    @Override
    public void handleWriteResponse(Die die, int status) {
        if(status == BluetoothGatt.GATT_SUCCESS) {
            // On success this asks for the persistent-storage characteristic to be read, through
            // DiceController when BluetoothLECheck is false and through the die's BLE service
            // otherwise.
            if(!BluetoothManipulator.BluetoothLECheck) {
                DiceController.sendPacket(new ReadRequest(UUIDs.PersistentStorage), die);
            } else {
                die.getBLeService().readPacketBLE(UUIDs.kCharacteristicPersistentStorage, UUIDs.ServiceConfigUUID);
            }
        }else {
            DiceControllerNotifier.notifyISFailOperation(die, status);
        }
    }

    @Override
    public void handleReadResponse(Die die, int status) {
        // Decided by the parsed ISStatus; the status argument is not consulted. On failure,
        // listeners receive ISOpcode, the code parsed from the response.
        if(ISStatus == PS_STAT_OK) {
            packet.handleReadResponse(die);
        }else {
            DiceControllerNotifier.notifyISFailOperation(die, ISOpcode);
        }
    }

    @Override
    public ByteBuffer fromBytes(Die die, byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        // When this packet is built through StorageRequestPacketSelection, this first byte is the
        // 0x00 selector, so ISStatus comes out as PS_STAT_OK.
        ISStatus = buffer.get();
        // Bytes 1 and 2 form a little-endian 16-bit code, so 0x03, 0x00 gives 3; it is matched
        // against the ISType constants below.
        ISOpcode = (buffer.get() & 0xFF) | ((buffer.get() & 0xFF) << 8); // Opcode 2 bytes

        InternalStoragePacketFactory<?> reader = null; // no reader for unknown opcodes
        switch (ISOpcode) {
            case ISConstants.ISTypeResetStorage: reader = RestoreDefaultsISPacket.CREATOR; break;
            case ISConstants.ISTypeDeviceName: reader = DeviceNamePacket.CREATOR; break;
            case ISConstants.ISTypeValidationLevel: reader = ValidationLevelPacket.CREATOR; break;
            case ISConstants.ISTypeEndAnimation: reader = EndAnimationPacket.CREATOR; break;
            case ISConstants.ISTypeBrand: reader = BrandPacket.CREATOR; break;
            case ISConstants.ISTypeAccelelometrCalibaration: reader = AccelelometerCalibrationPacket.CREATOR; break;
            case ISConstants.ISTypeMagnetometrCalibration: reader = MagnetometerCalibrationPacket.CREATOR; break;
            case ISConstants.ISTypeLEDCalibration: reader = LEDCalibrationPacket.CREATOR; break;
        }

        // Everything after the three header bytes goes to the payload reader together with the
        // status. Unknown codes get a bare InternalStoragePacket, so packet is never null after
        // parsing.
        byte[] dataRemain = new byte[buffer.remaining()];
        buffer.get(dataRemain);
        if (reader != null) {
            packet = reader.readPacket(die, dataRemain,  ISStatus);
        } else {
            packet = new InternalStoragePacket();
        }

        return buffer;
    }
}
