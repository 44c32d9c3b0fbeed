/*
 * Maps job states to int codes written as four bytes. read returns null for a code that no
 * constant has.
 */
package app.metadata;

import java.nio.ByteBuffer;

public enum JobState {

    START(0x00),
    IN_PROGRESS(0x01),
    OK(0x64),
    FAILED(0x65),
    CANCELED(0x66);

    private final int code;

    JobState(int code) {
        this.code = code;
    }

    public final void writeTo(ByteBuffer buf) {
        buf.putInt(code);
    }
    

    public static JobState read(ByteBuffer buf) {
       int code = buf.getInt();
       for(JobState s: JobState.values()) {
           if (s.code == code)
               return s;
       }
       return null;
    }
}
