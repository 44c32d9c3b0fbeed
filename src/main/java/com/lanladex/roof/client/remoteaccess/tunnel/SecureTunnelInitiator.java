/*
 * Runs the client side of the secure tunnel handshake, then hands the channel over to
 * EncryptionHandler. On connect it sends a hello with 32 random bytes and its certificate. On the
 * hello reply it decrypts the shared key with RSA, derives an AES key and IV from it, and sends
 * its random encrypted under them. It then keys EncryptionHandler with the same secret and removes
 * the tunnel codec and itself. The handlers above see channelConnected, and tunnelFuture
 * completes, only once that last write succeeds.
 */
package com.lanladex.roof.client.remoteaccess.tunnel;

import com.lanladex.common.security.provider.CryptoUtils;

import app.certificate.ByteBlob;

import java.security.MessageDigest;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.RSAKeyParameters;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureTunnelInitiator extends SimpleChannelHandler {

	/**
	 * Created in connectRequested, so it is null until a connect is requested;
	 * TunnelFutureListener completes it.
	 */
	ChannelFuture tunnelFuture;
	
	private static Logger log = LoggerFactory.getLogger(SecureTunnelInitiator.class);

	private ByteBlob cert;
	private app.crypto.PrivateKey pk;
	private byte[] random;
	private static final byte SECURE_TUNNEL_VERSION = 1;
	
	public SecureTunnelInitiator(ByteBlob cert,
			app.crypto.PrivateKey pk) {
		super();
		this.cert = cert;
		this.pk = pk;
		// 256/8 gives 32 random bytes, drawn once per instance and reused for the whole handshake.
		random = new byte[256/8];
		CryptoUtils.getSecureRandom().nextBytes(random);
	}

	@Override
	public void connectRequested(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		this.tunnelFuture = Channels.future(ctx.getChannel(), false);
		super.connectRequested(ctx, e);
	}

	@Override
	public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
		// Sent in place of passing channelConnected upward.
		SecureTunnelHelloRequest request = new SecureTunnelHelloRequest(SECURE_TUNNEL_VERSION, random, cert);
		Channels.write(ctx, Channels.future(ctx.getChannel(), false), request, null);
	}
	
	@Override
	public void messageReceived(ChannelHandlerContext ctx, final MessageEvent e) throws Exception {
		if (e.getMessage() instanceof SecureTunnelHelloReply) {
			SecureTunnelHelloReply message = (SecureTunnelHelloReply) e.getMessage();
			byte[] key = decrypt(pk.getKeyData(), message.getKeyc());
			// Same arguments as EncryptionHandler.initializeKeyParameters (32-byte key, 16-byte
			// IV, SHA-1, null salt, 5 rounds), so this key and IV match the ones init builds from
			// the same secret below.
			byte[][] keys = EncryptionHandler.EVP_BytesToKey(256/8, 128/8, MessageDigest.getInstance("SHA1"), null, key, 5);
			CBCBlockCipher ce = new CBCBlockCipher(new AESEngine());
			final ParametersWithIV keyParams = new ParametersWithIV(new KeyParameter(keys[0]), keys[1]);
			BufferedBlockCipher c = new PaddedBufferedBlockCipher(ce, new PKCS7Padding());
			c.init(true, keyParams);
			// PKCS7 always adds padding, so 32 random bytes become 48 ciphertext bytes; rnd is
			// sized random.length plus one 16-byte block to hold them.
			byte[] rnd = new byte[random.length + 128 / 8];
			int size = 0;
			size += c.processBytes(random, 0, random.length, rnd, size);
			size += c.doFinal(rnd, size);
			log.debug("");
			ChannelPipeline pipeline = ctx.getPipeline();
			// The decoder is removed and EncryptionHandler is keyed before the start message is
			// written.
			pipeline.remove("tunnel-decoder");
			pipeline.get(EncryptionHandler.class).init(key);
			byte[] encryptedRandom = new byte[size];
			System.arraycopy(rnd, 0, encryptedRandom, 0, size);
			ChannelFuture future = Channels.future(ctx.getChannel(), false);
			Channels.write(ctx, future, new SecureTunnelEncryptionStartMessage(encryptedRandom), null);
			pipeline.remove(this);
			// The encoder is removed only after the start message has been handed to write.
			pipeline.remove("tunnel-encoder");
			// Completion of this write, not the receipt of the reply, drives channelConnected and
			// tunnelFuture.
			future.addListener(new TunnelFutureListener(this, ctx, e));
			return;
		}
		// Messages other than the hello reply pass upstream unchanged.
		super.messageReceived(ctx, e);
	}

	private static byte[] decrypt(RSAKeyParameters privateKey, byte[] encrypted) throws InvalidCipherTextException {
		// The served library's encoding must be initialised itself, which also initialises its
		// engine.
		PKCS1Encoding ce = new PKCS1Encoding(new RSAEngine());
		ce.init(false, privateKey);
		return ce.processBlock(encrypted, 0, encrypted.length);
	}

	public ChannelFuture getTunnelFuture() {
		return tunnelFuture;
	}
	
}
