package collections;

public class IntKeyMap {
}
