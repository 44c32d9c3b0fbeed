package app.util;

public class Shard {
}
