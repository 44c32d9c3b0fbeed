/*
 * Holds a voucher code in normalized form and encodes it as a version byte followed by a raw
 * string. Because the public constructor normalizes the input, equals and hashCode treat "ab-c d"
 * and "ABCD" as the same voucher.
 */
package app.billing.purchase;

import app.codec2.Serializer;
import app.common.BufferWriter;
import app.profile.LicenseKey;

import java.nio.ByteBuffer;

public class VoucherCode implements BufferWriter
{
    private final static byte FORMAT_VERSION = 1;
    private final String code;

    public VoucherCode(String save2)
    {

        assert save2 != null;
        // normalised: upper case, without dashes and spaces
        code = save2.toUpperCase().replace("-", "").replace(" ", "");
    }

    private VoucherCode(ByteBuffer buffer)
    {
        byte format = buffer.get();
        // The version check runs only when assertions are enabled.
        assert format == FORMAT_VERSION;
        code = Serializer.readRawString(buffer);
    }


    @Override
    public int hashCode()
    {
        return code.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean areEqual = false;
        if ((obj != null))
        {
            if (obj instanceof VoucherCode)
            {
                VoucherCode s2 = (VoucherCode) obj;
                areEqual = code.equals(s2.code);
            }
        }

        return (areEqual);
    }

    @Override
    public String toString()
    {
        // Printing goes through LicenseKey formatting rather than returning the stored code
        // directly.
        return new LicenseKey(code).formatKey();
    }


    public static VoucherCode fromBuffer(ByteBuffer byteBuffer)
    {
        return new VoucherCode(byteBuffer);
    }

    @Override
    public void toBytes(ByteBuffer buffer)
    {
        // Writes the version byte first, where the buffer constructor expects it.
        buffer.put(FORMAT_VERSION);
        Serializer.writeRawString(code, buffer);
    }
}
