package app.keys2;

import app.access.KeyPair;
import store.content.Content;

public final class AccessKey {
	/**
	 * The owner of this key
	 */
	public Content owner;

	/**
	 * The content's element id
	 */
	public KeyPair elementId;

	/**
	 * The elements included in the claim.
	 */
	public KeyPair elements[];

	/**
	 * A flag for the validity of this claim.
	 */
	public boolean valid;

	/**
	 * Hashes only the owner, so keys that are equal (same owner and element id) share a hash. A
	 * null owner throws NullPointerException.
	 */
	@Override
	public final int hashCode() {
		return owner.hashCode();
	}

	@Override
	public final boolean equals(final Object obj) {
		final AccessKey claim = (AccessKey) obj;

		return claim.owner.equals(owner) && claim.elementId.equals(elementId);
	}
}
