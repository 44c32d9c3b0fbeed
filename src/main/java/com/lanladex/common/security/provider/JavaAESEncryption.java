package com.lanladex.common.security.provider;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

import jz.j_2;

public final class JavaAESEncryption implements EncryptionStrategy {
    @Override
    public final ByteBuffer transform(kh.b_2 key, ByteBuffer input, byte[] iv, boolean forEncryption, boolean doPadding) {
        try {
            jz.d_2 cipher = createCipher(key, iv, forEncryption, doPadding);

            int bufferSize = cipher.b(input.remaining());
            ByteBuffer res = ByteBuffer.allocate(bufferSize);
            if (bufferSize > 0) {
                processBlocks(input, res, cipher);
                res.flip();
            }
            return res;
        } catch (j_2 e) {
            throw new bc.a_2(e);
        }
    }

    @Override
    public final void transform(kh.b_2 key, ByteBuffer input, ByteBuffer output, byte[] iv, boolean forEncryption,
        boolean doPadding) {
        try {
            jz.d_2 cipher = createCipher(key, iv, forEncryption, doPadding);

            int bufferSize = cipher.b(input.remaining());
            if (bufferSize > output.remaining()) {
                throw new BufferOverflowException();
            }
            if (bufferSize > 0) {
                processBlocks(input, output, cipher);
            }
        } catch (j_2 e) {
            throw new RuntimeException(e);
        }
    }

    private static void processBlocks(ByteBuffer input, ByteBuffer output, jz.d_2 cipher) throws j_2 {
        int inputLen = input.remaining();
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
            int bytesInserted = cipher.a(inputBytes, inputOffset, inputLen, output.array(), outputOffset);
            int bytesInserted2 = cipher.a(output.array(), outputOffset + bytesInserted);
            output.position(output.position() + bytesInserted + bytesInserted2);
        } else {
            byte[] outputBytes = new byte[output.remaining()];
            int pos1 = cipher.a(inputBytes, inputOffset, inputLen, outputBytes, 0);
            int pos2 = cipher.a(outputBytes, pos1);
            output.put(outputBytes, 0, pos1 + pos2);
        }

        input.position(inputPos + inputLen);
    }

    private static jz.d_2 createCipher(kh.b_2 key, byte[] iv, boolean forEncryption, boolean doPadding) {
        jz.c_2 engine = new kc.a_2();
        jz.e_2 params = key;
        if (iv != null) {
            engine = new kf.a_2(engine);
            params = new kh.c_2(key, iv);
        }

        jz.d_2 cipher;
        if (doPadding) {
            cipher = new kg.c_2(engine);
        } else {
            cipher = new jz.d_2(engine);
        }
        cipher.a(forEncryption, params);

        return cipher;
    }
}
