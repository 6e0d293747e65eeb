package us.nortera.android.sdk.protocol.payload.storage.payload;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceControllerNotifier;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.protocol.InternalStoragePacketFactory;
import us.nortera.android.sdk.protocol.constants.ISConstants;
import us.nortera.android.sdk.protocol.payload.storage.InternalStoragePacket;

/**
 * Contains validation level data.
 *
 */

public class ValidationLevelPacket extends InternalStoragePacket
{
    @SuppressWarnings ("unused")
    private static String TAG = ValidationLevelPacket.class.getSimpleName();

    public int ISStatus;

    /**
     *  Instance of creator object.
     */
    public final static InternalStoragePacketFactory<ValidationLevelPacket> CREATOR =
                 new InternalStoragePacketFactory<ValidationLevelPacket>()
    {
        @Override
        public ValidationLevelPacket readPacket(Die die, byte[] data, int ISStatus)
        {
            // The status is set before fromBytes because fromBytes reads only when ISStatus is 0.
            ValidationLevelPacket valPacket = new ValidationLevelPacket(ISStatus);
            valPacket.fromBytes(die, data);
            return valPacket;
        }
    };

    /**
     * This value is the "nothing set or read" marker. handleReadResponse and getData both test for
     * exactly 255.
     */
    private int value = 255;     // 255 means no validation level set


    /**
     * Basic constructor required for creator interface.
     */
    public ValidationLevelPacket()
    {
    }

    /**
     *  Create packet with defined validation level.
     * @param value
     */
    public ValidationLevelPacket(byte value)
    {
        // A byte is sign-extended, so (byte) 0xFF stores -1, not 255. Values 128..255 are stored
        // as negatives.
        this.value = value;
    }

    /**
     * Create packet for reading/writing to Internal Storage.
     * @param status
     */
    public ValidationLevelPacket(int status)
    {
        this.ISStatus = status;
    }


    @Override
    public void handleReadResponse(Die die)
    {
        // Any nonzero status is reported as a failure with code ISTypeValidationLevel, whatever
        // value holds.
        if (ISStatus == 0)
        {
            // Still 255 means fromBytes read nothing, so this response is treated as a write
            // acknowledgement rather than a read.
            if (value == 255)
            {
                DiceControllerNotifier.notifyDiceValidationLevelWrite(die);
            }
            else
            {
                DiceControllerNotifier.notifyDiceValidationLevelRead(die, value);
            }
        }
        else
        {
            DiceControllerNotifier.notifyISFailOperation(die, ISConstants.ISTypeValidationLevel);
        }
    }


    @Override
    public ByteBuffer fromBytes(Die die, byte[] data)
    {
        ByteBuffer buff = null;
        // A nonzero status or empty data leaves value at 255 and returns null instead of a buffer.
        if (ISStatus == 0 && data.length != 0)
        {
            buff = ByteBuffer.wrap(data);
            value = buff.get() & 0xFF;
        }
        return buff;
    }


    @Override
    public ByteBuffer getData()
    {
        ByteBuffer buff;
        if (value != 255) // without a value the payload is empty
        {
            // The payload is one byte, returned unflipped with position 1.
            buff = ByteBuffer.allocate(1);
            buff.put((byte) value);
            return buff;
        }
        else
        {
            return ByteBuffer.allocate(0);
        }
    }

}
