package app.collections;

public class SmallIntMap {
}
