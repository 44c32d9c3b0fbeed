package com.lanladex.device;

/**
 * Marker interface with no methods. DeviceIdCodec implements it.
 */
public interface Searcher {
}
