/*
 * Single-method callback that hands one boolean result to its implementer.
 */
package com.lanladex.android;

public interface BooleanCallback {
    public abstract void onResult(boolean result);
}
