/*
 * Checked exception that adds no fields or methods to Exception.
 */
package com.lanladex.android.service;

public final class ServiceException extends Exception {
}
