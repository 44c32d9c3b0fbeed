package app.lock.request;

import app.access.ElementKey;
import app.crypto.PrivateKey;

/**
 * Signature that holds the owner's private key and makes its proof when it is written or copied.
 * The owner is asked from the source at that time, so it may be set after this is built.
 */
public class SerializableSignature extends Signature2 {

	private final SignatureSource source;
	private final ElementKey user;
	private final PrivateKey key;
	private ElementKey signedFor;
	private byte[] proof;

	public SerializableSignature(SignatureSource source, ElementKey user, PrivateKey key) {
		this.source = source;
		this.user = user;
		this.key = key;
	}

	public SerializableSignature(SignatureSource source, PrivateKey key) {
		this(source, null, key);
	}

	public SerializableSignature(final ElementKey signer, PrivateKey key) {
		this(new SignatureSource() {
			@Override
			public ElementKey getOwner() {
				return signer;
			}
		}, null, key);
	}

	@Override
	public final ElementKey getSigner() {
		return source.getOwner();
	}

	/** The key that services reached with this signature act for. */
	public final ElementKey getService() {
		return getSigner();
	}

	@Override
	protected final ElementKey getUser() {
		return user;
	}

	@Override
	protected final synchronized byte[] getProof() {
		ElementKey signer = getSigner();
		if (proof == null || !signer.equals(signedFor)) {
			proof = key.decrypt(signedBytes(signer, user));
			signedFor = signer;
		}
		return proof;
	}
}
