/*
 * Reads a SecureTunnelHelloReply field by field and rejects it unless its signature verifies. read
 * records where the signed region ends, which is the reader index just before the SIGN field.
 * checkSignature then parses the CERT field as an X.509 certificate and checks a SHA1withRSA
 * signature over that region, throwing SignatureTypeMessage on a mismatch.
 */
package com.lanladex.roof.client.remoteaccess.tunnel;

import com.lanladex.roof.client.serialization.ByteTagSerializer;
import com.lanladex.roof.client.serialization.TLVMessage;
import com.lanladex.roof.client.serialization.TLVMessageSerializer;
import com.lanladex.roof.client.serialization.TLVObjectSerializer;
import com.lanladex.roof.client.serialization.TLVObjectSerializer.TLVField;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import app.lock.request.SignatureTypeMessage;

import org.jboss.netty.buffer.ChannelBuffer;

public class SecureTunnelHelloReplySerializer extends TLVObjectSerializer {

	/**
	 * The SIGN tag in the same integer form as each child field's fieldTag, so read can compare
	 * them.
	 */
	private static final int SIGNATURE_TAG = TLVMessageSerializer.getTag("SIGN");

	public SecureTunnelHelloReplySerializer() {
		// Gives the superclass the reply class and the 0x02 byte tag taken from its TLVMessage
		// annotation, with a ByteTagSerializer.
		super(SecureTunnelHelloReply.class, false, SecureTunnelHelloReply.class.getAnnotation(TLVMessage.class).byteTag(), new ByteTagSerializer());
	}

	@Override
	public Object read(ChannelBuffer buffer) throws IllegalAccessException,
			InstantiationException, NoSuchMethodException,
			InvocationTargetException, InvalidKeyException,
			NoSuchAlgorithmException, SignatureException, CertificateException,
			SignatureTypeMessage {
		// The message-code byte is consumed first, so the signed region starts after it; the code
		// check is only an assert.
		byte code = buffer.readByte();
		assert getCode() == code;
		SecureTunnelHelloReply ret = new SecureTunnelHelloReply();
		// the signed region covers every field read before the SIGN field
		final int signatureStart = buffer.readerIndex();
		int signatureEnd = signatureStart;
		for (TLVField field: getChildFields()) {
			if (field.fieldTag == SIGNATURE_TAG) {
				// Recorded before the SIGN field is read, so the signature's own bytes are left
				// out; if no field has the SIGN tag, the region stays empty.
				signatureEnd = buffer.readerIndex();
			}
			readField(buffer, ret, field);
		}
		checkSignature(ret, buffer.slice(signatureStart, signatureEnd - signatureStart));
		return ret;
	}

	private void checkSignature(SecureTunnelHelloReply ret,
			ChannelBuffer slice) throws InvalidKeyException,
			NoSuchAlgorithmException, SignatureException, CertificateException,
			SignatureTypeMessage {
		Signature signature = Signature.getInstance("SHA1withRSA");
		byte[] data = ret.getCert().getData();
		CertificateFactory fc = CertificateFactory.getInstance("X.509");
		X509Certificate certificate = (X509Certificate) fc.generateCertificate(new ByteArrayInputStream(data));
		signature.initVerify(certificate);
		// The slice has its own reader index, so copying its bytes leaves the outer buffer's
		// position where read left it.
		byte[] verbuf = new byte[slice.readableBytes()];
		slice.readBytes(verbuf);
		signature.update(verbuf, 0, verbuf.length);
		if (!signature.verify(ret.getSignature())) {
			throw new SignatureTypeMessage();
		}
	}

}
