/*
 * Maps result codes to int values written as four bytes. read scans all constants and returns null
 * for an unknown value.
 */
package app.metadata;

import java.nio.ByteBuffer;

public enum ResultCode {

    OK(0x01),
    ERR_QUOTAFULL(0x65),
    ERR_ACCESS(0x66),
    ERR_GENERIC(0xC8);

    private final int code;

    ResultCode(int code) {
        this.code = code;
    }


    public final void writeTo(ByteBuffer buf) {
        buf.putInt(code);
    }
    

    public static ResultCode read(ByteBuffer buf) {
        int code = buf.getInt();
        for(ResultCode c: ResultCode.values()) {
            if (c.code == code)
                return c;
        }
        return null;
     }

}
