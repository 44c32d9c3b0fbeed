/*
 * Holds 20 bytes derived by CryptoUtils.deriveKey from the root password and a string that
 * includes the block source id. Only the derived bytes are kept. It serializes as version byte 1
 * followed by those bytes, and equals and hashCode both work on the byte contents.
 */
package app.metadata;

import app.access.BlockSource;

import app.codec2.ValueUtils;

import app.common.BufferWriter;

import com.lanladex.common.security.provider.CryptoUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class PasswordVerifier implements BufferWriter {
    

    private final byte[] hash;

    public PasswordVerifier(BlockSource blockSource,String rootPassword) {
	hash=CryptoUtils.deriveKey("pwverification"+blockSource.getId(),rootPassword,20);
    }
    
    private PasswordVerifier(ByteBuffer in) {
	byte version = in.get();
	assert(version==1);
	// This length must stay 20 to match the derived key size in the other constructor.
	hash=new byte[20];
	in.get(hash);
    }


    @Override
    public boolean equals(Object obj) {
	if (!(obj instanceof PasswordVerifier))
	    return false;
	return ValueUtils.bytesEqual(((PasswordVerifier) obj).hash, hash);
    }
    
   
    @Override
    public void toBytes(ByteBuffer out) {
	out.put((byte) 1);
	out.put(hash);
    }
    
    @Override
    public int hashCode() {
	return Arrays.hashCode(hash);
    }
    
    

    public static PasswordVerifier read(ByteBuffer in){
	return new PasswordVerifier(in);
    }

}
