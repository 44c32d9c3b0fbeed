package collections;

public class ShortMap {
}
