/*
 * A plain mutable holder of three int coordinates, wrapped by Vector3Value for storage records.
 */
package us.nortera.android.sdk.protocol.payload.storage.record;

/**
 * Three integer coordinates.
 */
public class Vector3
{
    public int x;
    public int y;
    public int z;

    public Vector3()
    {
    }

    public Vector3(int x, int y, int z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
