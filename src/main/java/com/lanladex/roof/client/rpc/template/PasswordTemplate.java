package com.lanladex.roof.client.rpc.template;

import com.lanladex.roof.nas_config.Password;

import crypto.CipherException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.msgpack.MessageTypeException;
import org.msgpack.packer.Packer;
import org.msgpack.template.AbstractTemplate;
import org.msgpack.unpacker.Unpacker;

/**
 * A password never goes on the wire in clear: it is enciphered with AES under a key drawn from the
 * user name (empty for a Password value) and sent as raw bytes.
 */
public class PasswordTemplate extends AbstractTemplate<Password> {

	public static byte[] obfuscate(String username, String secret)
			throws CipherException, NoSuchAlgorithmException {
		return cipher(Cipher.ENCRYPT_MODE, username, secret.getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] cipher(int mode, String username, byte[] data)
			throws CipherException, NoSuchAlgorithmException {
		final byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
				.digest(username.getBytes(StandardCharsets.UTF_8)), 16);
		try {
			final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(key, "AES"));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new CipherException(e);
		}
	}

	@Override
	public void write(Packer pk, Password v, boolean required) throws IOException {
		if (v == null) {
			if (required) {
				throw new MessageTypeException("attempted to write null");
			}
			pk.writeNil();
			return;
		}
		try {
			pk.write(obfuscate("", v.value));
		} catch (CipherException | NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	@Override
	public Password read(Unpacker u, Password to, boolean required) throws IOException {
		if (!required && u.trySkipNil()) {
			return null;
		}
		try {
			return new Password(new String(cipher(Cipher.DECRYPT_MODE, "", u.readByteArray()), StandardCharsets.UTF_8));
		} catch (CipherException | NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
