package com.lanladex.android;

public final class GlobalFlags {
    /**
     * Set in LanladexApplication.onCreate. It reads false until then.
     */
    public static boolean debuggable = false;
}
