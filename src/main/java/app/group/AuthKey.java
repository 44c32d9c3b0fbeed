package app.group;

import app.access.ElementKey;
import app.protocol.CryptoException;
import app.security.SymmetricKey;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * A member id together with a 16 byte encrypted key id. The state is 1 while
 * pending and 2 once confirmed.
 */
public class AuthKey {

     /**
     * The member id.
     */
    private final ElementKey memberId;

    /** The encrypted key id, 16 bytes. */
    private final byte[] key;

    /**
     * 1 while pending, 2 once confirmed; reading asserts no other value.
     */
    private byte state;

    /**
     * Creates a pending key for the given member, encrypting the key id with the given key.
     *
     * @param id the member id
     * @param k the key used for encryption
     * @param h the key id to encrypt
     */
    public AuthKey(ElementKey id, SymmetricKey k, ElementKey h){
        memberId = id;
        state = 1;
        key = encrypt(k, h);
        // The round trip check runs only with assertions enabled; a CryptoException then fails the
        // assert.
        try {
            assert(recoverMemberId(k).equals(h));
        } catch (CryptoException e) {
            assert false;
        }
    }

    /**
     * @param m the key whose member id and state are taken over
     * @param h the key id to encrypt
     * @param k key to use for encryption
     */
    public AuthKey(AuthKey m, ElementKey h, SymmetricKey k) {
        // Keeps the member id and state of m but encrypts the new key id under the new key.
        this.memberId = m.memberId;
        this.state = m.state;
        this.key = encrypt(k, h);
        try {
            assert(recoverMemberId(k).equals(h));
        } catch (CryptoException e) {
            assert false;
        }
    }

    private AuthKey(ByteBuffer in) {
        // Layout matches write: state byte, member id, then exactly 16 bytes of encrypted key id.
        this.state = in.get();
        assert(state == 1 || state == 2);
        memberId = ElementKey.read(in);
        key = new byte[16];
        in.get(key);
    }

    private static byte[] encrypt(SymmetricKey k, ElementKey h){
        // Plaintext block: marker byte 1, the key id, then zero padding to 16 bytes.
        // recoverMemberId requires bytes 12 to 15 to be zero, so the written key id must fit in 11
        // bytes; one longer than 15 overflows the buffer.
        ByteBuffer clear = ByteBuffer.allocate(16);
        clear.put((byte) 1);
        h.write(clear);
        ((Buffer) clear).clear();

        // clear() above resets position to 0 and limit to 16, so the whole block, padding
        // included, is encrypted; the Buffer cast keeps the call bound to Buffer.clear across JDK
        // versions.
        clear = k.encryptRaw(clear);

        byte[] result;
        if(clear.hasArray()){
            result = clear.array();
        } else {
            result = new byte[clear.remaining()];
            clear.get(result);
        }

        return result;
    }

    /**
     * Move the state to confirmed.
     *<br>The state variable causes us to only process a key once.
     */
    public final void markConfirmed(BTreeHeader hdr){
        // Only the pending to confirmed step acts, so the header moves the key from its pending to
        // its confirmed count at most once per key; a null header skips the count.
        if(state == 1) {
            this.state = 2;
            if(hdr != null){
                hdr.transferCount();
            }
        }
    }

    public final boolean isConfirmed(){
        return state == 2;
    }

    /**
     * Gets the member id.
     * @return the member id
     */
    public final ElementKey getMemberId(){
        return memberId;
    }

    /**
     * Decrypts the stored key id.
     *
     * @param cipher used to encrypt the key id
     * @return the decrypted key id
     * @throws CryptoException when the decrypted data does not match
     */
    public final ElementKey recoverMemberId(SymmetricKey cipher) throws CryptoException{
        ByteBuffer clear = ByteBuffer.wrap(key);
        clear = cipher.decryptRaw(clear);
        // The absolute read leaves the position at 0 for the marker byte. Non-zero padding means
        // this key did not decrypt the block.
        if(clear.getInt(12) != 0){
            throw new CryptoException("Wrong MemberList key");
        }
        byte s = clear.get();
        assert(s == 1);

        ElementKey id = ElementKey.read(clear);
        assert(id.getTypeCode() == 11);

        return id;
    }

    public static AuthKey read(ByteBuffer in){
        return new AuthKey(in);
    }

    public final void write(ByteBuffer out){
        out.put(state);
        memberId.write(out);
        out.put(key);
    }
}
