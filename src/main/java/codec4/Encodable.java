package codec4;

import java.nio.ByteBuffer;

/**
 * Contract for objects that read, size and write themselves through a ByteBuffer.
 */
public interface Encodable {

    public void readFrom(ByteBuffer input);

    public short getSize();

    public void toBytes(ByteBuffer output);

}
