package app.collections;

public class OffsetTree {
}
