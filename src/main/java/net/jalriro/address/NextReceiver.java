package net.jalriro.address;

/**
 * The registry that ServerType holds; the code asks nothing of it beyond its creation.
 */
public final class NextReceiver {
}
