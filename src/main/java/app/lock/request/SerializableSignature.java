package app.lock.request;

import app.access.ElementKey;
import app.crypto.PrivateKey;

/**
 * A signature that can still sign: the signer, the principal it acts for and the signer's private
 * key. The signer is asked of the source each time, so a source may learn its owner after this is
 * built. Only the keys go over the wire (see Signature2); the private key stays here.
 */
public class SerializableSignature extends Signature2 {

	private final SignatureSource source;
	private final ElementKey principal;
	private final PrivateKey privateKey;

	public SerializableSignature(SignatureSource source, ElementKey principal, PrivateKey privateKey) {
		this.source = source;
		this.principal = principal;
		this.privateKey = privateKey;
	}

	public SerializableSignature(SignatureSource source, PrivateKey privateKey) {
		this(source, null, privateKey);
	}

	public SerializableSignature(final ElementKey signer, PrivateKey privateKey) {
		this(new FixedSource(signer), null, privateKey);
	}

	@Override
	public final ElementKey getSigner() {
		return source.getOwner();
	}

	@Override
	public final ElementKey getPrimary() {
		return principal == null ? getSigner() : principal;
	}

	/** The principal that the signed request serves. */
	public final ElementKey getService() {
		return getPrimary();
	}

	public final PrivateKey getPrivateKey() {
		return privateKey;
	}

	@Override
	public final Signature2 copy() {
		return new Signature2(getSigner(), principal);
	}

	private static final class FixedSource implements SignatureSource {
		private final ElementKey owner;

		FixedSource(ElementKey owner) {
			this.owner = owner;
		}

		@Override
		public ElementKey getOwner() {
			return owner;
		}
	}
}
