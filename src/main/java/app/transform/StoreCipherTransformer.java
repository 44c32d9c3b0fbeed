/*
 * Encrypts data as it is written to a transformed Lucene store, using a SymmetricKey made from a
 * password and a hint. The shared instance returned by copy() and the synchronized transform
 * serialize all encryption, and getConfig returns an empty array.
 */
package app.transform;

import app.security.SymmetricKey;

import java.nio.ByteBuffer;

import org.apache.lucene.store.transform.algorithm.DataTransformer;
import org.apache.lucene.store.transform.algorithm.StoreDataTransformer;

public final class StoreCipherTransformer implements StoreDataTransformer {

    private SymmetricKey cipher;

    public StoreCipherTransformer(String password, String hint) {
        cipher = new SymmetricKey(password, hint);
    }

    public final DataTransformer copy() {
        return this;
    }

    public final synchronized int transform(byte[] in, int inOffset, int inLength,
                                            byte[] out, int outLength) {
        // Wrapping out with limit outLength caps how many bytes the cipher may write; the
        // resulting position is returned as the encrypted length.
        ByteBuffer output = ByteBuffer.wrap(out,0,outLength);
        cipher.encrypt(ByteBuffer.wrap(in,inOffset,inLength), output, new int[0]);
        return output.position();
    }

    public final byte[] getConfig() {
        return new byte[0];
    }
}
