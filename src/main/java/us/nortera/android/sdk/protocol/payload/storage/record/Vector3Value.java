package us.nortera.android.sdk.protocol.payload.storage.record;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Vector value of a persistent storage record: x, y and z, 4 bytes each, little-endian.
 */
public class Vector3Value implements Value
{

    private final Vector3 value;


    public Vector3Value(Vector3 value)
    {
        this.value = value;
    }


    @Override
    public ByteBuffer getData()
    {
        ByteBuffer result = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        result.putInt(value.x);
        result.putInt(value.y);
        result.putInt(value.z);
        return result;
    }


    @Override
    public String toString()
    {
        return "(" + value.x + ", " + value.y + ", " + value.z + ")";
    }
}
