/*
 * Wraps an int as a storage record value, giving its four little-endian bytes for a write and its
 * decimal text for display.
 */
package us.nortera.android.sdk.protocol.payload.storage.record;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Integer value of a persistent storage record: 4 bytes, little-endian.
 */
public class IntegerValue implements Value
{

    private final int value;


    public IntegerValue(int value)
    {
        this.value = value;
    }


    @Override
    public ByteBuffer getData()
    {
        // Little-endian order writes 258 (0x00000102) as 02 01 00 00.
        ByteBuffer result = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        result.putInt(value);
        return result;
    }


    @Override
    public String toString()
    {
        return String.valueOf(value);
    }
}
