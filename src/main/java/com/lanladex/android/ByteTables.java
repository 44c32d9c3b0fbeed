/*
 * Holds four byte arrays of decreasing length as public static fields for use elsewhere.
 */
package com.lanladex.android;

public final class ByteTables {
    public static final byte[] lookupFirst = {15, 26, 27, 18};
    public static final byte[] lookupSecond = {15, 26, 18};
    public static final byte[] lookupThird = {15, 26, 27};
    public static final byte[] lookupFourth = {15, 26};
}
