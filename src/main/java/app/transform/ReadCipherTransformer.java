/*
 * Decrypts data read from a transformed Lucene store with a SymmetricKey made from a password and
 * a hint; it is the read-side counterpart of StoreCipherTransformer. copy() returns this same
 * instance, so all users share one cipher, and transform is synchronized.
 */
package app.transform;

import app.security.SymmetricKey;

import java.nio.ByteBuffer;

import org.apache.lucene.store.transform.algorithm.DataTransformer;
import org.apache.lucene.store.transform.algorithm.ReadDataTransformer;

public class ReadCipherTransformer implements ReadDataTransformer {

    private final int blockSize;

    private SymmetricKey cipher;

    public ReadCipherTransformer(String password, String hint) {
        blockSize = 16;
        cipher = new SymmetricKey(password, hint);
    }

    public synchronized void setConfig(byte[] config) {}

    public DataTransformer copy() {
        return this;
    }

    public synchronized int transform(byte[] in, int inOffset, int inLength, byte[] out, int outLength) {
        ByteBuffer output;

        // decrypt into a scratch buffer with extra room and copy the result back afterwards
        boolean copy = false;
        // For example, with out.length 4096 and outLength 4096, 4096 < 4112 holds, so decryption
        // goes into a 4112-byte scratch array and 4096 bytes are copied back.
        if (outLength < out.length + blockSize) {
            output = ByteBuffer.wrap(new byte[outLength+blockSize]);
            copy = true;
        }
        else output = ByteBuffer.wrap(out);

        ByteBuffer in_s = ByteBuffer.wrap(in,inOffset,inLength);

        cipher.decrypt(in_s, output);
        assert (output.position() == outLength);

        if (copy) {
            System.arraycopy(output.array(),0, out, 0, outLength);
        }

        // The output position is the number of plaintext bytes that decrypt wrote.
        return output.position();
    }

}
