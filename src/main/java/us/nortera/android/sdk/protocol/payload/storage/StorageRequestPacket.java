/*
 * Frames persistent-storage requests and decodes their responses. For sending, the two-argument
 * constructor stores a one-byte opcode and a StoragePacket whose bytes getData appends after it.
 * For receiving, fromBytes takes the first byte as the opcode, picks a reader for 0x02, 0x04, 0x06
 * or 0x08, falls back to FailSafePSPacket for anything else, and keeps the parsed payload. A
 * successful write triggers a read of the persistent-storage characteristic, and the read response
 * is handed to that payload.
 */
package us.nortera.android.sdk.protocol.payload.storage;

import android.bluetooth.BluetoothGatt;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import us.nortera.android.sdk.BluetoothManipulator;
import us.nortera.android.sdk.DiceController;
import us.nortera.android.sdk.DiceControllerNotifier;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.protocol.PersistentStoragePacketFactory;
import us.nortera.android.sdk.protocol.StorageSelectionFactory;
import us.nortera.android.sdk.protocol.basic.ReadRequest;
import us.nortera.android.sdk.protocol.constants.UUIDs;
import us.nortera.android.sdk.protocol.payload.storage.payload.FailSafePSPacket;
import us.nortera.android.sdk.protocol.payload.storage.payload.GetDescriptionPSPacket;
import us.nortera.android.sdk.protocol.payload.storage.payload.GetValuePSPacket;
import us.nortera.android.sdk.protocol.payload.storage.payload.RestoreDefaultsPSPacket;
import us.nortera.android.sdk.protocol.payload.storage.payload.SetValuePSPacket;

public class StorageRequestPacket extends StoragePacketSelection {
    private static final String TAG = StorageRequestPacket.class.getSimpleName();

    // Status codes

    public final static int PS_STAT_OK = 0x00;
    public final static int PS_STAT_ERR = 0xFF;

    /**
     * Opcode used when sending; ps_opcode holds the one parsed from a response, and the two are
     * not linked.
     */
    private int opcodeS;

    StoragePacket packet;
    int ps_opcode;
    public static final StorageSelectionFactory<StorageRequestPacket> CREATOR = new StorageSelectionFactory<StorageRequestPacket>() {
        @Override
        public StorageRequestPacket readPacket(Die die, byte[] data) {
            StorageRequestPacket packet = new StorageRequestPacket();
            packet.fromBytes(die, data);
            return packet;
        }

        @Override
        public StorageRequestPacket getInstance() {
            return new StorageRequestPacket();
        }
    };

    public StorageRequestPacket() {}

    public StorageRequestPacket(int opcode, StoragePacket packet) {
        this.opcodeS = opcode;
        this.packet = packet;
    }

    @Override
    public ByteBuffer getData() {
        ByteBuffer parent = super.getData();
        ((Buffer) parent).rewind();

        ByteBuffer byteData = packet.getData();
        // The base frame is empty, so the result is one opcode byte plus the payload: opcode 0x06
        // with a 2-byte payload gives 3 bytes.
        ByteBuffer result = ByteBuffer.allocate(parent.capacity() + 1 + byteData.capacity());
        result.put(parent.array());

        // Only the low 8 bits of the opcode are kept.
        result.put( (byte) opcodeS);

        result.put(byteData.array());
        // The position is left at the end of the written bytes; the buffer is not flipped.
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof StorageRequestPacket) {
            StorageRequestPacket lp = (StorageRequestPacket) o;
            // Only the opcode is compared, so requests with the same opcode but different payloads
            // are equal.
            return (this.opcodeS == lp.opcodeS);
        } else {
            return false;
        }
    }

    @Override
    public void handleWriteResponse(Die die, int status) {
        // On success this asks for the persistent-storage characteristic to be read, through
        // DiceController when BluetoothLECheck is false and through the die's BLE service
        // otherwise.
        if(status == BluetoothGatt.GATT_SUCCESS) {
            if(!BluetoothManipulator.BluetoothLECheck) {
                DiceController.sendPacket(new ReadRequest(UUIDs.PersistentStorage), die);
            } else {
                die.getBLeService().readPacketBLE(UUIDs.kCharacteristicPersistentStorage, UUIDs.ServiceConfigUUID);
            }
        }else {
            DiceControllerNotifier.notifyDiceResponseListenersInvaildPSCommunication(die, status);
        }
    }

    @Override
    public void handleReadResponse(Die die, int status) {
        // The status is compared with PS_STAT_OK, which has the same value 0 as
        // BluetoothGatt.GATT_SUCCESS.
        if(status == PS_STAT_OK) {
            packet.handleReadResponse(die);
        }else {
            DiceControllerNotifier.notifyDiceResponseListenersInvaildPSCommunication(die, status);
        }
    }

    @Override
    public ByteBuffer fromBytes(Die die, byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        // Reached through StorageRequestPacketSelection only when this byte is nonzero, so the
        // selector byte is the opcode itself. It is read as a signed byte, so values from 0x80 up
        // become negative and go to the default reader.
        ps_opcode = buffer.get();

        PersistentStoragePacketFactory<?> reader; // an error packet reader by default
        switch (ps_opcode) {
            case 0x02: reader = RestoreDefaultsPSPacket.CREATOR; break;
            case 0x04: reader = GetDescriptionPSPacket.CREATOR; break;
            case 0x06: reader = GetValuePSPacket.CREATOR; break;
            case 0x08: reader = SetValuePSPacket.CREATOR; break;
            default: reader = FailSafePSPacket.CREATOR; break;
        }

        // The bytes after the opcode go to the chosen reader, and a reader always exists, so
        // packet is never null after parsing.
        byte[] dataRemain = new byte[buffer.remaining()];
        buffer.get(dataRemain);
        packet = reader.readPacket(die, dataRemain);

        return buffer;
    }
}
