/*
 * Holds the fixed facts of one storage record: its handle, value type, flags, texts, limits and
 * default. Each flag getter tests a single bit of flags. getMinValue and getMaxValue return the
 * stored limits whatever the flags say, so a caller checks hasMinValue or hasMaxValue first.
 * GetValuePSPacket uses getType to decide how many bytes a record's value takes.
 */
package us.nortera.android.sdk.protocol.payload.storage.record;

import us.nortera.android.sdk.protocol.constants.Constants;

/**
 * Description of one persistent storage record, as the die reports it. The flags byte holds one
 * bit for each of readable, writable, has a minimum and has a maximum.
 */
public class PStorageRecordDescription<T extends Value>
{
    /**
     * The flags take bits 0 to 3, so flags 0x0B (binary 1011) means readable, writable and bounded
     * above, but not bounded below.
     */
    public static final int FLAG_READABLE = 1 << 0;
    public static final int FLAG_WRITABLE = 1 << 1;
    public static final int FLAG_HAS_MIN = 1 << 2;
    public static final int FLAG_HAS_MAX = 1 << 3;

    private final int handle;
    private final Constants.PStorageType type;
    private final int flags;
    private final String name;
    private final String description;
    private final String unit;
    /**
     * These limits only mean something when FLAG_HAS_MIN or FLAG_HAS_MAX is set.
     */
    private final int min;
    private final int max;
    private final T defaultValue;

    public PStorageRecordDescription(int handle, Constants.PStorageType type, int flags, String name, String description,
                                     String unit, int min, int max, T defaultValue)
    {
        this.handle = handle;
        this.type = type;
        this.flags = flags;
        this.name = name;
        this.description = description;
        this.unit = unit;
        this.min = min;
        this.max = max;
        this.defaultValue = defaultValue;
    }

    public Constants.PStorageType getType()
    {
        return type;
    }

    public boolean isReadable()
    {
        return (flags & FLAG_READABLE) != 0;
    }

    public boolean isWritable()
    {
        return (flags & FLAG_WRITABLE) != 0;
    }

    public boolean hasMinValue()
    {
        return (flags & FLAG_HAS_MIN) != 0;
    }

    public int getMinValue()
    {
        return min;
    }

    public boolean hasMaxValue()
    {
        return (flags & FLAG_HAS_MAX) != 0;
    }

    public int getMaxValue()
    {
        return max;
    }
}
