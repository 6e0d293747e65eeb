package us.nortera.android.sdk.protocol.payload.storage.record;

import java.nio.ByteBuffer;

/**
 * A value of a storage record, as laid out on the wire.
 */
public interface Value
{
    ByteBuffer getData();
}
