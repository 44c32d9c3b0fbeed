package com.lanladex.service.misc;

/**
 * Listener registered with the online status tracker.
 */
public interface IOnlineStatusListener {
}
