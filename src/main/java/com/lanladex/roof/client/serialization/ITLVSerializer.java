package com.lanladex.roof.client.serialization;

import java.lang.reflect.InvocationTargetException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateException;

import org.jboss.netty.buffer.ChannelBuffer;

import app.lock.request.SignatureTypeMessage;

/**
 * Reads and writes the value of one type: a length, then the value's bytes.
 */
public interface ITLVSerializer {

	Class<?> getType();

	Object read(ChannelBuffer bb) throws IllegalAccessException, InstantiationException,
			NoSuchMethodException, InvocationTargetException, InvalidKeyException,
			NoSuchAlgorithmException, SignatureException, CertificateException,
			SignatureTypeMessage;

	void write(ChannelBuffer bb, Object value) throws IllegalAccessException;
}
