/*
 * Chooses between internal and persistent storage framing. Incoming bytes are routed by their
 * first byte to InternalStorageRequestPacket or StorageRequestPacket, and the resulting object is
 * kept in packet. Outgoing data and read handling defer to that inner packet, so it must be set
 * through the constructor or fromBytes before getData or handleReadResponse runs. A write
 * acknowledgement triggers a read of the persistent-storage characteristic.
 */
package us.nortera.android.sdk.protocol.payload.storage;

import android.bluetooth.BluetoothGatt;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.BluetoothManipulator;
import us.nortera.android.sdk.DiceController;
import us.nortera.android.sdk.DiceControllerNotifier;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.protocol.DataPacketFactory;
import us.nortera.android.sdk.protocol.StorageSelectionFactory;
import us.nortera.android.sdk.protocol.basic.DataPacket;
import us.nortera.android.sdk.protocol.basic.ReadRequest;
import us.nortera.android.sdk.protocol.constants.UUIDs;

public class StorageRequestPacketSelection extends DataPacket {
    StoragePacketSelection packet;

    public static final DataPacketFactory<StorageRequestPacketSelection> CREATOR = new DataPacketFactory<StorageRequestPacketSelection>() {
        @Override
        public StorageRequestPacketSelection readPacket(Die die, byte[] data) {
            StorageRequestPacketSelection packet = new StorageRequestPacketSelection();
            packet.fromBytes(die, data);
            return packet;
        }

        @Override
        public StorageRequestPacketSelection getInstance() {
            return new StorageRequestPacketSelection();
        }
    };

    public StorageRequestPacketSelection() {}

    public StorageRequestPacketSelection(StoragePacketSelection packet) {
        this.packet = packet;
    }

    @Override
    public ByteBuffer fromBytes(Die die, byte[] data) {
        // The first byte of incoming data tells whether internal storage or
        // persistent storage is being read.
        //
        // We only peek at it to select a reader, then pass the full data
        // to that reader, which parses that byte itself.
        ByteBuffer buffer = ByteBuffer.wrap(data);
        StorageSelectionFactory<?> reader;
        // Only exactly 0x00 selects internal storage; every other value, negative bytes included,
        // goes to persistent storage.
        if (buffer.get() == 0x00)
            reader = InternalStorageRequestPacket.CREATOR;
        else
            reader = StorageRequestPacket.CREATOR;

        packet = reader.readPacket(die, data);
        // A fresh buffer at position 0 is returned, not the one advanced past the selector byte.
        return ByteBuffer.wrap(data);
    }

    @Override
    public void handleWriteResponse(Die die, int status) {
        if(status == BluetoothGatt.GATT_SUCCESS) {
            if(!BluetoothManipulator.BluetoothLECheck) {
                DiceController.sendPacket(new ReadRequest(UUIDs.PersistentStorage), die);
            } else {
                die.getBLeService().readPacketBLE(UUIDs.kCharacteristicPersistentStorage, UUIDs.ServiceConfigUUID);
            }
        }else {
            // On failure both internal and persistent listeners are told, since this wrapper does
            // not check which kind it holds.
            DiceControllerNotifier.notifyISFailOperation(die, status);
            DiceControllerNotifier.notifyDiceResponseListenersInvaildPSCommunication(die, status);
        }
    }

    @Override
    public void handleReadResponse(Die die, int status) {
        // The GATT status is passed through: StorageRequestPacket tests it, while
        // InternalStorageRequestPacket relies on its own parsed status byte.
        packet.handleReadResponse(die, status);
    }

    @Override
    public ByteBuffer getData() {
        return packet.getData();
    }
}
