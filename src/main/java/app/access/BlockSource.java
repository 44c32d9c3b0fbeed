package app.access;

public class BlockSource {
}
