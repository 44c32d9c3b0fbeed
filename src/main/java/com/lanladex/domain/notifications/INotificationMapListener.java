package com.lanladex.domain.notifications;

/**
 * Listener registered with the notification maps.
 */
public interface INotificationMapListener {
}
