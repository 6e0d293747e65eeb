package us.nortera.android.sdk.protocol.payload.storage.record;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import us.nortera.android.sdk.Die;

/**
 * Representation of complex String32 value to be placed inside a <code>RecordPacket</code>.
 *
 */
public class String32Value implements Value
{

    private String str;


    /**
     * Main constructor.
     * @param str
     */
    public String32Value(String str)
    {
        this.str = str;
    }

    public String32Value()
    {
    }


    public String getString()
    {
        return str;
    }


    public ByteBuffer fromBytes(Die die, byte[] data)
    {
        ByteBuffer buff = ByteBuffer.wrap(data);
        // This steps the buffer past exactly 32 bytes. Data shorter than 32 throws
        // BufferUnderflowException.
        byte[] value =  new byte[32];
        for (int i = 0; i < 32; i++)
        {
            value[i] = buff.get();
        }

        // The text ends at the first zero byte of the 32.
        int length = 0;
        while (length < 32 && value[length] != 0)
        {
            length++;
        }

        try
        {
            str = new String(value, 0, length, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        return buff;
    }

    @Override
    public ByteBuffer getData()
    {
        // Output is always 32 bytes of UTF-8, as fromBytes reads them. Longer strings are cut at 32
        // bytes and shorter ones are zero-padded: "abc" gives 61 62 63 followed by 29 zeros. A null
        // str throws NullPointerException.
        byte[] bytes = str.getBytes(Charset.forName("UTF-8"));
        ByteBuffer result = ByteBuffer.allocate(32);
        for (int i = 0; i < 32; i++)
        {
            if (i < bytes.length)
            {
                result.put(bytes[i]);
            }
            else
            {
                result.put((byte) 0x00);
            }
        }
        return result;
    }


    @Override
    public String toString()
    {
        return str;
    }


    /**
     * Creates <code>String32Value</code> from string.
     * @param str
     * @return New <code>String32Value</code> or <code>null</code> if provided value is <code>null</code>
     */
    public static String32Value fromString(String str)
    {
        // A null input gives null rather than an empty value.
        return (str != null) ? new String32Value(str) : null;
    }


}
