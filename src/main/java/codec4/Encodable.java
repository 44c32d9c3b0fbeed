package codec4;

import java.nio.ByteBuffer;

/**
 * Contract for objects that read, size and write themselves through a ByteBuffer.
 */
public interface Encodable {

    public void readFrom(ByteBuffer input);

    public short getTypeId();

    public void toBytes(ByteBuffer output);

    /**
     * Reads the object's fields and returns how many levels of fields it read; a flat object
     * reads itself whole, one level.
     */
    public default int readFields(ByteBuffer input) {
        readFrom(input);
        return 1;
    }

}
