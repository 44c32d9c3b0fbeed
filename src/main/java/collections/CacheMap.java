package collections;

public class CacheMap {
}
