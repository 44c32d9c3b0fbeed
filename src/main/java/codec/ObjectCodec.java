package codec;

public class ObjectCodec {
}
