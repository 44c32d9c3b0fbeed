package app.lock.request;

import app.access.ElementKey;
import app.common.PartitionKeyed;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Signature marker sent with requests: the signing owner, the acting user (may be absent) and the
 * owner's proof over both keys. Routed by the signer's partition.
 */
public class Signature2 implements PartitionKeyed {

	private ElementKey signer;
	private ElementKey user;
	private byte[] proof;

	protected Signature2() {
	}

	public Signature2(ElementKey signer, ElementKey user, byte[] proof) {
		this.signer = signer;
		this.user = user;
		this.proof = proof;
	}

	/** The owner whose key made the proof. */
	public ElementKey getSigner() {
		return signer;
	}

	/** The key the request acts for: the user where one is given, else the signer. */
	public ElementKey getPrimary() {
		ElementKey u = getUser();
		return u != null ? u : getSigner();
	}

	/** The node that requests on behalf of others start from: always the signer. */
	public final ElementKey getEffective() {
		return getSigner();
	}

	protected ElementKey getUser() {
		return user;
	}

	protected byte[] getProof() {
		return proof;
	}

	/** A fixed marker with the same keys and proof. */
	public Signature2 copy() {
		return new Signature2(getSigner(), getUser(), getProof());
	}

	@Override
	public final short getPartitionKey() {
		return getSigner().getPartitionKey();
	}

	/** Signer, presence byte and user, then the proof behind its length. */
	public void write(ByteBuffer buf) {
		getSigner().write(buf);
		ElementKey u = getUser();
		if (u == null) {
			buf.put((byte) 0);
		} else {
			buf.put((byte) 1);
			u.write(buf);
		}
		byte[] p = getProof();
		buf.putShort((short) p.length);
		buf.put(p);
	}

	public static Signature2 read(ByteBuffer buf) {
		ElementKey signer = ElementKey.read(buf);
		ElementKey user = buf.get() == 1 ? ElementKey.read(buf) : null;
		byte[] proof = new byte[buf.getShort() & 0xFFFF];
		buf.get(proof);
		return new Signature2(signer, user, proof);
	}

	/** The bytes the proof is made over: the signer's key, then the user's if any. */
	static byte[] signedBytes(ElementKey signer, ElementKey user) {
		ByteBuffer buf = ByteBuffer.allocate(64);
		signer.write(buf);
		if (user != null) {
			user.write(buf);
		}
		return Arrays.copyOf(buf.array(), buf.position());
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Signature2)) {
			return false;
		}
		Signature2 other = (Signature2) o;
		return getSigner().equals(other.getSigner()) && java.util.Objects.equals(getUser(), other.getUser())
				&& Arrays.equals(getProof(), other.getProof());
	}

	@Override
	public int hashCode() {
		return getSigner().hashCode();
	}

	@Override
	public String toString() {
		ElementKey u = getUser();
		return u == null ? "signer " + getSigner() : "signer " + getSigner() + " for " + u;
	}
}
