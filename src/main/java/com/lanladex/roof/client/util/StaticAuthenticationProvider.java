/*
 * Hands out the private key and certificate fixed at construction, for use as the authentication
 * provider of Capabilities.
 */
package com.lanladex.roof.client.util;

import com.lanladex.roof.capabilities.IAuthenticationProvider;

import app.certificate.ByteBlob;
import app.crypto.PrivateKey;

final class StaticAuthenticationProvider implements IAuthenticationProvider
{
	private final PrivateKey privateKey;
	private final ByteBlob certificate;

	StaticAuthenticationProvider(PrivateKey privateKey, ByteBlob certificate)
	{
		this.privateKey = privateKey;
		this.certificate = certificate;
	}

	@Override
	public final String getUsername()
	{
		// Username and password are both null, so only the key and certificate are supplied.
		return null;
	}

	@Override
	public final PrivateKey getUserPrivateKey()
	{
		return privateKey;
	}

	@Override
	public final ByteBlob getUserCertificate()
	{
		return certificate;
	}

	@Override
	public final String getPassword()
	{
		return null;
	}
}
