package collections;

public class LongByteMap {
}
