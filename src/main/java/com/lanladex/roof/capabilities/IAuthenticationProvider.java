/*
 * Supplies the credentials Capabilities tries: certificate with private key first, then username
 * and password.
 */
package com.lanladex.roof.capabilities;

import app.certificate.ByteBlob;
import app.crypto.PrivateKey;

public interface IAuthenticationProvider {
	public String getPassword();
	public String getUsername();
	public ByteBlob getUserCertificate();
	public PrivateKey getUserPrivateKey();
}
