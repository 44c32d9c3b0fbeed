package store.content;

import app.codec2.Serializer;

import app.security.SymmetricKey;

import app.upload2.UploadKeys;

import codec.Digester;

import java.nio.ByteBuffer;

/**
 * Content whose data is stored inline.
 */
public class InlineContent extends Content {

    /** -1 when no raw size is stored */
    private short rawSize;
    private byte[] data;

    private InlineContent(byte[] data, short rawSize) {
        // The key is computed over the stored bytes, which are the encrypted ones when built from
        // raw data.
        super(Digester.computeKey(UploadKeys.keyB, data));
        this.data = data;
        this.rawSize = rawSize;
    }

    /**
     * @param kx the key to encrypt with
     * @param raw the unencrypted data
     */
    public InlineContent(SymmetricKey kx, byte[] raw) {
        // raw.length must be at most Short.MAX_VALUE, since it is stored in a short.
        this(Serializer.toByteArray(kx.encrypt(ByteBuffer.wrap(raw), new int[]{13})), (short) raw.length);
        assert raw.length <= Short.MAX_VALUE;
    }

    /**
     * rawSize is true for type 4, where a short raw size comes before the short data length.
     */
    public InlineContent(ByteBuffer buf, boolean rawSize) {
        super(buf);
        this.rawSize = rawSize ? buf.getShort() : (short) -1;
        byte[] temp = new byte[buf.getShort()];
        buf.get(temp);
        this.data = temp;
    }

    public boolean isInline() {
        return true;
    }

    /**
     * After clearing, a type 1 content reports size 0, while a type 4 content still reports
     * rawSize.
     */
    public final void clearData() {
        if (data.length > 0) 
            data = new byte[0];
    }

    @Override
    public final long getSize() {
        return rawSize == -1 ? data.length : (int) rawSize;
    }

    /**
     * @return the decrypted data, or the stored data unchanged when {@link #isPlained()} is false
     */
    public final byte[] decode(SymmetricKey key) {
        byte[] result;
        if (isPlained()) {
            assert key.getTypeId() >= 2;
            ByteBuffer decrypted = key.decrypt(ByteBuffer.wrap(data), new int[]{13});
            if (decrypted.hasArray()) {
                result = decrypted.array();
            } else {
                result = new byte[decrypted.remaining()];
                decrypted.get(result);
            }
        } else {
            assert key.getTypeId() == 1;
            result = data;
        }
        return result;
    }

    @Override
    public final byte getType() {
        return rawSize == -1 ? (byte) 1 : (byte) 4;
    }

    @Override
    public void toBytes(ByteBuffer buf) {
        super.toBytes(buf);
        if (getType() == 4) {
            // Written before the data length, mirroring the read order in the buffer constructor.
            buf.putShort(rawSize);
        }
        assert data.length <= Short.MAX_VALUE; // data size doesn't exceed short
        buf.putShort((short) data.length);
        buf.put(data);
    }
    
    /** @return the stored data */
    public final byte[] getBytes() {
        return data;
    }

}
