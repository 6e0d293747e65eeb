/*
 * Sends one DicePacket to a die on its own thread. With classic Bluetooth it writes SLIP-framed
 * bytes to the die's output stream; when BluetoothManipulator.BluetoothLECheck is set it goes
 * through the die's BLEservice. run makes a single send attempt, and callers then read isSending
 * and packetSent. Both flags are plain fields written by this thread and read from others.
 */
package us.nortera.android.sdk.threads;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.BluetoothManipulator;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.SDKLog;
import us.nortera.android.sdk.protocol.SLIPOutputStream;
import us.nortera.android.sdk.protocol.basic.DicePacket;

/**
 *
 * Thread that sends a single packet to a die.
 *
 */
class DiePacketSendUnitThread extends DieThreadAbstract
{
    private static final String TAG = DiePacketSendUnitThread.class.getSimpleName();

    /** The current packet to send */
    private DicePacket packet;
    /**
     * Becomes true only after a completed classic write or a successful BLE send.
     */
    private boolean sent;
    /**
     * Only the classic path sets this true, around writePacket.
     */
    private boolean isSending;

    /**
     * Instantiates packet send unit for particular packet.
     *
     * @param die The die
     * @param packet The packet
     */
    DiePacketSendUnitThread(Die die, DicePacket packet)
    {
        super(die, getThreadName(TAG, die));
        this.packet = packet;
        sent = false;
        isSending = false;
    }


    /**
     * Sends packet to die.
     *
     * <p>
     * Sends packets regardless of whether common or BLE
     *
     * connection is used.
     *
     */
    private void sendPacket()
    {
        if (!BluetoothManipulator.BluetoothLECheck)
        {
            SLIPOutputStream writer = null;

            try
            {
                // If the output stream cannot be obtained, writer stays null and the null branch
                // below reports it.
                writer = new SLIPOutputStream(die.getOutputStream());
            }
            catch (Exception e)
            {
                SDKLog.e(TAG, "Failed to establish connection to dice " + die.getAddress(), e);
                sent = false;
            }

            if (writer == null)
            {
                SDKLog.e(TAG,
                        String.format("Cannot send packet to dice %s due to null Packet writer.", die.getAddress()));
                sent = false;
            }
            else
            {
                SDKLog.d(TAG, String.format("Sending packet to die %s", die.getAddress()));
                try
                {
                    isSending = true;
                    writer.writePacket(packet);
                    SDKLog.d(TAG, "Packet sent ok.");
                    sent = true;
                }
                catch (Exception e)
                {
                    SDKLog.e(TAG, "Failed to send packet to " + die.getAddress(), e);
                    // The early return leaves sent false.
                    isSending = false;
                    return;
                }

                isSending = false;

                SDKLog.d(TAG, "Packet has been sent to die " + die.getAddress());
            }
        }
        else // BLE connection is used
        {
            if (packet != null)
            {
                ByteBuffer buffer = packet.getData();
                StringBuilder hex = new StringBuilder();

                // The loop reads up to position(), so it logs the bytes getData wrote into the
                // unflipped buffer; bytes 01 FF log as "0x1 0xff ".
                for (int i = 0; i < buffer.position(); i++)
                {
                    hex.append(String.format("%#x ", buffer.get(i)));
                }
                SDKLog.v(TAG, "[Buffer] Data to send: " + hex);

                // The BLE service receives both the raw buffer and the packet, and its boolean
                // result becomes sent.
                sent = die.getBLeService().sendPacketLE(buffer, packet);

                if (sent)
                {
                    SDKLog.d(TAG, "Packet has been sent to die " + die.getAddress());
                }
                else
                {
                    SDKLog.e(TAG, "Failed to send packet to " + die.getAddress());
                }
                isSending = false;
            }
            else // cleanup
            {
                // A null packet counts as not sent.
                isSending = false;
                sent = false;
            }
        }
    }


    public void run()
    {
        sendPacket();
    }


    boolean isSending()
    {
        // While this is true, a classic write is still in progress.
        return isSending;
    }


    boolean packetSent()
    {
        return sent;
    }


}
