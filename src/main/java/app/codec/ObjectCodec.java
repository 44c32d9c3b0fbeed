package app.codec;

public class ObjectCodec {
}
