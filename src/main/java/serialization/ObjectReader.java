package serialization;

public class ObjectReader {
}
