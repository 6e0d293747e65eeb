/*
 * Handles a persistent-storage request that restores defaults. getData builds the outgoing
 * payload, and CREATOR rebuilds a packet from response bytes through fromBytes. handleReadResponse
 * then passes the parsed status byte to the dice response listeners.
 */
package us.nortera.android.sdk.protocol.payload.storage.payload;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceControllerNotifier;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.protocol.PersistentStoragePacketFactory;
import us.nortera.android.sdk.protocol.payload.storage.StoragePacket;

public class RestoreDefaultsPSPacket extends StoragePacket
{

    /** Instance of creator object. */
    public final static PersistentStoragePacketFactory<RestoreDefaultsPSPacket> CREATOR =
             new PersistentStoragePacketFactory<RestoreDefaultsPSPacket>()
    {
        @Override
        public RestoreDefaultsPSPacket readPacket(Die die, byte[] data)
        {
            // CREATOR starts from an empty packet and lets fromBytes set ps_status; the die
            // argument is only passed along.
            RestoreDefaultsPSPacket packet = new RestoreDefaultsPSPacket();
            packet.fromBytes(die, data);
            return packet;
        }
    };


    @Override
    public void handleReadResponse(Die die)
    {
        DiceControllerNotifier.notifyDiceResponseListenersRestored(die, ps_status);
    }


    @Override
    public ByteBuffer fromBytes(Die die, byte[] data)
    {
        ByteBuffer buff = ByteBuffer.wrap(data);
        // Only the first byte is read, as the status; an empty array throws
        // BufferUnderflowException, and any further bytes stay unread in the returned buffer.
        ps_status = buff.get();
        return buff;
    }


    @Override
    public ByteBuffer getData()
    {
        ByteBuffer result = ByteBuffer.allocate(4);
        // request payload is four zero bytes
        result.put((byte) 0x00);
        result.put((byte) 0x00);
        result.put((byte) 0x00);
        result.put((byte) 0x00);
        // The buffer is returned unflipped, with position 4 at its limit.
        return result;
    }


}
