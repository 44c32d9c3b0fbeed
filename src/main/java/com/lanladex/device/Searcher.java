package com.lanladex.device;

/**
 * Marker interface with no methods. DeviceLocator implements it.
 */
public interface Searcher {
}
