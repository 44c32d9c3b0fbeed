package app.collections;

public class OffsetMap {
}
