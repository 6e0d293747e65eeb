/*
 * Decodes a die's statistics read into DiceStatisticsData and hands it to statistics listeners.
 * fromBytes reads seven little-endian 32-bit counters, then one roll count per face of the die,
 * then an optional wakeup count. handleReadResponse forwards the stored result on success, or null
 * with an exception on failure.
 */
package us.nortera.android.sdk.protocol.payload.readonly;

import android.bluetooth.BluetoothGatt;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceControllerNotifier;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.exception.DieCommunicationException;
import us.nortera.android.sdk.protocol.DataPacketFactory;
import us.nortera.android.sdk.protocol.basic.DataPacket;
import us.nortera.android.sdk.responsedata.DiceStatisticsData;

public class DiceStatisiticsPacket extends DataPacket {//BLUETOOTH

    // Variables

    private DiceStatisticsData result;

    // Construction

    public static final DataPacketFactory<DiceStatisiticsPacket> CREATOR = new DataPacketFactory<DiceStatisiticsPacket>() {
        @Override
        public DiceStatisiticsPacket readPacket(Die die, byte[] data) {
            DiceStatisiticsPacket result = new DiceStatisiticsPacket();
            result.fromBytes(die, data);
            return result;
        }
        @Override
        public DiceStatisiticsPacket getInstance() {
            return new DiceStatisiticsPacket();
        }
    };

    // Public API
    /**
     * <pre>
     * 		byte[x] { // 32-bit values
     Contents
     0	Valid Rolls SWAP
     1	Total Rolls SWAP
     2	Connected Time SWAP
     3	Times Authorized SWAP
     4	Roll Time SWAP
     5	Charge Cycles SWAP
     6	Charge Time SWAP
     |faces.count| Rolls SWAP
     |faces.count + 1| (Optional) Wakeup count
     }
     </pre>
     */
    @Override
    public ByteBuffer fromBytes(Die die, byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);

        result = new DiceStatisticsData();
        result.validRolls = Integer.reverseBytes(buffer.getInt());
        result.totalRolls = Integer.reverseBytes(buffer.getInt());
        result.connectedTime = Integer.reverseBytes(buffer.getInt());
        result.timesAuthorized = Integer.reverseBytes(buffer.getInt());
        result.rollTime = Integer.reverseBytes(buffer.getInt());
        result.chargingCycles = Integer.reverseBytes(buffer.getInt());
        result.chargingTime = Integer.reverseBytes(buffer.getInt());
        // The number of per-face roll words comes from the die, not from the data, so a die
        // reporting six faces consumes 24 bytes here after the 28-byte header; fewer bytes throw
        // BufferUnderflowException.
        int result_count = die.getFaceCount();
        result.rolls = new long[result_count];
        for (int i = 0; i < result_count; i++) {
            result.rolls[i] = Integer.reverseBytes(buffer.getInt());
        }

        // The wakeup word is optional: when fewer than four bytes remain, getInt throws and the
        // count falls back to 0. For a six-faced die, a 52-byte payload gives 0 here and a 56-byte
        // payload gives the stored value.
        try {
            result.wakeupCount = Integer.reverseBytes(buffer.getInt());
        }catch(Exception e){
            result.wakeupCount = 0L;
        }

        return buffer;
    }

    @Override
    public void handleReadResponse(Die die, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            DiceControllerNotifier.notifyDiceResponseListenersDiceStats(die, result, null);
        } else {
            // Failure passes null data rather than a partly parsed result.
            DiceControllerNotifier.notifyDiceResponseListenersDiceStats(die, null,
                    new DieCommunicationException("Statistics read failed", status));
        }
    }
}
