package collections;

public class KeySet {
}
