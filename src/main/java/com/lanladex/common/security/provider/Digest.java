/*
 * A hash interface over ByteBuffers with explicit disposal and an iterated bulk finish.
 */
package com.lanladex.common.security.provider;

import java.nio.ByteBuffer;

public interface Digest {
    public int getDigestSize();

    public int doFinal(ByteBuffer out);

    public void dispose();

    public void update(ByteBuffer src);

    public void finishBulk(ByteBuffer buffer);
}
