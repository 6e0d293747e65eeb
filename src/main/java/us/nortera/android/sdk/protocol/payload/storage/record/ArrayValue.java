/*
 * Holds an int array for a record packet and converts it to and from bytes, four per element, in
 * ByteBuffer's default big-endian order.
 */
package us.nortera.android.sdk.protocol.payload.storage.record;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Representation of complex array value to be placed inside a <code>RecordPacket</code>.
 *
 */
public class ArrayValue implements Value
{

    /**
     * This is null after the no-argument constructor until fromBytes runs, and getData then throws
     * NullPointerException.
     */
    private int[] value;


    /**
     * Main constructor.
     * @param value
     */
    public ArrayValue(int[] value)
    {
        // The caller's array is kept, not copied.
        this.value = value;
    }

    public ArrayValue()
    {
    }


    public int[] getValue()
    {
        return value;
    }


    @Override
    public ByteBuffer getData()
    {
        // Example: {1, 256} gives 00 00 00 01 00 00 01 00.
        ByteBuffer result = ByteBuffer.allocate(value.length * 4);
        for (int i = 0; i < value.length; i++) {
            result.putInt(value[i]);
        }
        return result;
    }


    public ByteBuffer fromBytes(byte[] data)
    {
        ByteBuffer buff = ByteBuffer.wrap(data);
        // Trailing bytes that do not fill an int are dropped: 10 bytes give 2 ints, leaving the
        // buffer at position 8.
        value = new int[data.length/4];
        for (int i = 0; i < data.length / 4; i++) {
            value[i] = buff.getInt();
        }
        return buff;
    }


    @Override
    public String toString()
    {
        return Arrays.toString(value);
    }


}
