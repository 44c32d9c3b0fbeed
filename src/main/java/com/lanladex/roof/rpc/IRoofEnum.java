package com.lanladex.roof.rpc;

/**
 * An enum that goes on the wire as its numeric code.
 */
public interface IRoofEnum {
    int getCode();
}
