package codec;

public class BufferCodec {
}
