/*
 * Runs AES with Bouncy Castle: createCipher builds a new cipher on each call, using CBC when an IV
 * is given and plain block-by-block AES otherwise, with PKCS7 padding on request. Both transform
 * forms size the result with getOutputSize and then hand the whole input to processBlocks, which
 * runs processBytes and doFinal and works on backing arrays where the buffers have them. Bouncy
 * Castle CryptoExceptions, such as bad padding on decryption, come out wrapped in
 * RuntimeException.
 */
package com.lanladex.common.security.provider;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public final class JavaAESEncryption implements EncryptionStrategy {
    @Override
    public final ByteBuffer transform(KeyParameter key, ByteBuffer input, byte[] iv, boolean forEncryption, boolean doPadding) {
        try {
            BufferedBlockCipher cipher = createCipher(key, iv, forEncryption, doPadding);

            // Padded encryption of 20 bytes gives 32 here; for decryption it is only an upper
            // bound, and flip trims the buffer to what was actually written.
            int bufferSize = cipher.getOutputSize(input.remaining());
            ByteBuffer res = ByteBuffer.allocate(bufferSize);
            // With nothing to produce, the empty buffer is returned as allocated, with position
            // and limit both 0.
            if (bufferSize > 0) {
                processBlocks(input, res, cipher);
                res.flip();
            }
            return res;
        } catch (CryptoException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final void transform(KeyParameter key, ByteBuffer input, ByteBuffer output, byte[] iv, boolean forEncryption,
        boolean doPadding) {
        try {
            BufferedBlockCipher cipher = createCipher(key, iv, forEncryption, doPadding);

            int bufferSize = cipher.getOutputSize(input.remaining());
            // Checked before any processing, so on overflow neither buffer's position has moved.
            if (bufferSize > output.remaining()) {
                throw new BufferOverflowException();
            }
            if (bufferSize > 0) {
                processBlocks(input, output, cipher);
            }
        } catch (CryptoException e) {
            throw new RuntimeException(e);
        }
    }

    private static void processBlocks(ByteBuffer input, ByteBuffer output, BufferedBlockCipher cipher) throws CryptoException {
        int inputLen = input.remaining();
        // Saved because the copying branch moves input forward through get; the final position set
        // gives the same result in both branches.
        int inputPos = input.position();

        int inputOffset;
        byte[] inputBytes;
        if (input.hasArray()) {
            inputOffset = input.position() + input.arrayOffset();
            inputBytes = input.array();
        } else {
            inputBytes = new byte[inputLen];
            input.get(inputBytes);
            inputOffset = 0;
        }

        if (output.hasArray()) {
            int outputOffset = output.position() + output.arrayOffset();
            // Writes straight into the output's backing array, so position has to be moved by hand
            // afterwards because writing to the array doesn't move it.
            int bytesInserted = cipher.processBytes(inputBytes, inputOffset, inputLen, output.array(), outputOffset);
            int bytesInserted2 = cipher.doFinal(output.array(), outputOffset + bytesInserted);
            output.position(output.position() + bytesInserted + bytesInserted2);
        } else {
            // A direct output gets a temporary array the size of its free space, and only the
            // bytes actually produced are put.
            byte[] outputBytes = new byte[output.remaining()];
            int pos1 = cipher.processBytes(inputBytes, inputOffset, inputLen, outputBytes, 0);
            int pos2 = cipher.doFinal(outputBytes, pos1);
            output.put(outputBytes, 0, pos1 + pos2);
        }

        input.position(inputPos + inputLen);
    }

    private static BufferedBlockCipher createCipher(KeyParameter key, byte[] iv, boolean forEncryption, boolean doPadding) {
        BlockCipher engine = new AESEngine();
        CipherParameters params = key;
        if (iv != null) {
            // CBC needs its IV through ParametersWithIV; without an IV, the key alone goes to
            // AESEngine and each block is encrypted independently.
            engine = new CBCBlockCipher(engine);
            params = new ParametersWithIV(key, iv);
        }

        BufferedBlockCipher cipher;
        if (doPadding) {
            // PaddedBufferedBlockCipher pads with PKCS7 by default, while the unpadded cipher
            // needs whole 16-byte blocks by the time doFinal runs.
            cipher = new PaddedBufferedBlockCipher(engine);
        } else {
            cipher = new BufferedBlockCipher(engine);
        }
        cipher.init(forEncryption, params);

        return cipher;
    }
}
