/*
 * Supplies a single byte value on each call to get.
 */
package sysinfo;

public interface ByteSupplier {
    byte get();
}
