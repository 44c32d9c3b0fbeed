package app.lock.request;

import app.access.ElementKey;
import app.common.PartitionKeyed;
import java.nio.ByteBuffer;

/**
 * The signer of a request and the principal it acts for, as they go over the wire. Wire layout:
 * signer key, then a 0/1 byte and the principal's key when it differs from the signer.
 */
public class Signature2 implements PartitionKeyed {

	private final ElementKey signer;
	private final ElementKey principal;

	protected Signature2() {
		this.signer = null;
		this.principal = null;
	}

	public Signature2(ElementKey signer, ElementKey principal) {
		this.signer = signer;
		this.principal = principal;
	}

	/** The key whose private key signs. */
	public ElementKey getSigner() {
		return signer;
	}

	/** The principal the request acts for; the signer when none was given. */
	public ElementKey getPrimary() {
		return principal == null ? getSigner() : principal;
	}

	/** The key the request takes effect under: the signer's. */
	public final ElementKey getEffective() {
		return getSigner();
	}

	/** Requests go to the signer's partition. */
	@Override
	public final short getPartitionKey() {
		return getSigner().getPartitionKey();
	}

	/** A detached copy that no later change of the source affects. */
	public Signature2 copy() {
		return new Signature2(getSigner(), principal);
	}

	public final void write(ByteBuffer buf) {
		ElementKey s = getSigner();
		ElementKey p = getPrimary();
		s.write(buf);
		if (p.equals(s)) {
			buf.put((byte) 0);
		} else {
			buf.put((byte) 1);
			p.write(buf);
		}
	}

	public static Signature2 read(ByteBuffer buf) {
		ElementKey signer = ElementKey.read(buf);
		ElementKey principal = buf.get() == 1 ? ElementKey.read(buf) : null;
		return new Signature2(signer, principal);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Signature2)) return false;
		Signature2 other = (Signature2) o;
		return getSigner().equals(other.getSigner()) && getPrimary().equals(other.getPrimary());
	}

	@Override
	public int hashCode() {
		return getSigner().hashCode() * 31 + getPrimary().hashCode();
	}

	@Override
	public String toString() {
		return "signer " + getSigner() + " for " + getPrimary();
	}
}
