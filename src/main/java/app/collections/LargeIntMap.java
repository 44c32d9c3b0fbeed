package app.collections;

public class LargeIntMap {
}
