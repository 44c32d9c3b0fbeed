/*
 * Encrypts outgoing and decrypts incoming ChannelBuffers with AES in CBC mode, and passes every
 * other message on untouched. init derives a 256-bit key and a 16-byte IV from a shared secret
 * through EVP_BytesToKey and builds one cipher per direction. It must run before the first buffer
 * arrives, because process synchronizes on the cipher and a null one throws NullPointerException.
 * Each cipher keeps its chaining state and any partial block between messages, so buffers must
 * pass in order and output lengths can lag behind input.
 */
package com.lanladex.roof.client.remoteaccess.tunnel;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.DownstreamMessageEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.channel.UpstreamMessageEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptionHandler extends SimpleChannelHandler {

	private static final Logger log = LoggerFactory.getLogger(EncryptionHandler.class);
	private BufferedBlockCipher decrypt;
	private BufferedBlockCipher encrypt;

	@Override
	public synchronized void writeRequested(ChannelHandlerContext ctx, MessageEvent e) {
		if (!(e.getMessage() instanceof ChannelBuffer)) {
			ctx.sendDownstream(e);
			return;
		}
		ChannelBuffer buffer = (ChannelBuffer) e.getMessage();
		int len = buffer.readableBytes();
		// Carries only the whole blocks encrypted so far; the new event keeps the original future,
		// so the writer still learns the outcome.
		buffer = process(encrypt, buffer);
		log.trace("sending {} bytes, encrypted {}", len, buffer.readableBytes());
		e = new DownstreamMessageEvent(ctx.getChannel(), e.getFuture(), buffer, null);
		ctx.sendDownstream(e);

	}

	@Override
	public synchronized void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
		if (!(e.getMessage() instanceof ChannelBuffer)) {
			ctx.sendUpstream(e);
			return;
		}
		ChannelBuffer buffer = (ChannelBuffer) e.getMessage();
		int len = buffer.readableBytes();
		buffer = process(decrypt, buffer);
		log.trace("received {} bytes, decrypted {}", len, buffer.readableBytes());
		e = new UpstreamMessageEvent(ctx.getChannel(), buffer, e.getRemoteAddress());
		ctx.sendUpstream(e);
	}

	private ChannelBuffer process(BufferedBlockCipher cipher, ChannelBuffer buffer) {
		synchronized (cipher) {
			// getUpdateOutputSize counts the whole blocks available from bytes held over plus this
			// input. For example, with 4 bytes held and 30 arriving, the 34 bytes give 32 bytes of
			// output and 2 stay held for the next call.
			byte[] bytes = new byte[cipher.getUpdateOutputSize(buffer.readableBytes())];
			int index = 0;

			// Feeds each NIO view of the buffer through its backing array, starting at arrayOffset
			// plus position; index advances by the bytes actually produced.
			for (ByteBuffer bb : buffer.toByteBuffers()) {
				index += cipher.processBytes(bb.array(), bb.arrayOffset() + bb
						.position(), bb.remaining(), bytes, index);
			}
			assert index == bytes.length;
			buffer = ChannelBuffers.wrappedBuffer(bytes);
			return buffer;
		}
	}
	
	public void init(byte[] key) throws NoSuchAlgorithmException {
		ParametersWithIV initializeKeyParameters = initializeKeyParameters(key, null);
		decrypt = createAESCipher(initializeKeyParameters, false);
		encrypt = createAESCipher(initializeKeyParameters, true);
	}
	
	public static BufferedBlockCipher createAESCipher(ParametersWithIV initializeKeyParameters, boolean encrypt) {
		BufferedBlockCipher cipher;
		cipher = new BufferedBlockCipher(new org.bouncycastle.crypto.modes.CBCBlockCipher(new org.bouncycastle.crypto.engines.AESEngine()));
		cipher.init(encrypt, initializeKeyParameters);
		return cipher;
	}
	
	public static ParametersWithIV initializeKeyParameters(byte[] passphrase,
	                                                   byte[] salt) throws NoSuchAlgorithmException {
	  // Code equivalent to OpenSSL's `EVP_BytesToKey`
	  byte[][] keyIv;
	  // Uses a 32-byte key, a 16-byte IV, SHA-1 and 5 hash rounds; init passes a null salt, so no
	  // salt bytes are mixed in.
	  keyIv = EVP_BytesToKey(256 / 8, 16, MessageDigest.getInstance("SHA1"), salt, passphrase, 5);
	  return new ParametersWithIV(new KeyParameter(keyIv[0]), keyIv[1]);
	}
	
	/**
	 * Fills the key and then the IV from successive digest blocks. From the second block on, each
	 * block hashes the previous block, then the data and the first 8 salt bytes, and is then
	 * rehashed count minus 1 times. With 32 and 16 and SHA-1's 20-byte digest, block one fills
	 * key[0..19], block two fills key[20..31] and iv[0..7], and block three fills iv[8..15].
	 */
	public static byte[][] EVP_BytesToKey(int key_len,
	                                       int iv_len, MessageDigest md, byte[] salt, byte[] data, int count) {
	  byte[][] both = new byte[2][];
	  byte[] key = new byte[key_len];
	  int key_ix = 0;
	  byte[] iv = new byte[iv_len];
	  int iv_ix = 0;
	  both[0] = key;
	  both[1] = iv;
	  byte[] md_buf = null;
	  int nkey = key_len;
	  int niv = iv_len;
	  int i = 0;
	  // With null data, both arrays are returned zero-filled.
	  if (data == null) {
	    return both;
	  }
	  int addmd = 0;
	  for (;;) {
	    md.reset();
	    if (addmd++ > 0) {
	      md.update(md_buf);
	    }
	    md.update(data);
	    if (null != salt) {
	      // Reads exactly 8 salt bytes, so a non-null salt needs at least 8.
	      md.update(salt, 0, 8);
	    }
	    md_buf = md.digest();
	    i = 1;
	    while (i < count) {
	      md.reset();
	      md.update(md_buf);
	      md_buf = md.digest();
	      i++;
	    }
	    i = 0;
	    if (nkey > 0) {
	      for (;;) {
	        if (nkey == 0 || i == md_buf.length) {
	          break;
	        }
	        key[key_ix++] = md_buf[i];
	        nkey--;
	        i++;
	      }
	    }
	    if (niv > 0 && i != md_buf.length) {
	      for (;;) {
	        if (niv == 0 || i == md_buf.length) {
	          break;
	        }
	        iv[iv_ix++] = md_buf[i];
	        niv--;
	        i++;
	      }
	    }
	    if (nkey == 0 && niv == 0) {
	      break;
	    }
	  }
	  for (i = 0; i < md_buf.length; i++) {
	    md_buf[i] = 0;
	  }
	  return both;
	}

}
