/*
 * Lets a bare symmetric key stand in as a MetaBase. ReadOnlySync and RootSync pass one to commit
 * as the old context, and commit hands it to rekey. Only getOwnKey answers; getTypeId throws as
 * well, like the other overrides.
 */
package app.melvenex;

import app.entity.Element;
import app.security.SymmetricKey;
import protocol.SilentRuntimeException;

// Holds only a key; every other operation is unsupported
public final class KeyOnlyMeta extends MetaBase {
	public KeyOnlyMeta(SymmetricKey key) {
		this.key = key;
	}
	@Override
	public final short getTypeId() {
		throw new SilentRuntimeException();
	}
	@Override
	public final SymmetricKey resolveChild(MelveNex child, SymmetricKey powerKey) {
		throw new SilentRuntimeException();
	}
	@Override
	public final void setKeys(SymmetricKey powerKey, SymmetricKey metaKey) {
		throw new SilentRuntimeException();
	}
	@Override
	public final void verifyParent(SymmetricKey parent, MetaBase directory) {
		throw new SilentRuntimeException();
	}
	@Override
	public final void loadFrom(Element element, MetaBase metaKey) {
		throw new SilentRuntimeException();
	}
	@Override
	public final SymmetricKey getParentKey() {
		throw new SilentRuntimeException();
	}
	@Override
	public final SymmetricKey getOwnKey() {
		return key;
	}
	/**
	 * Set once in the constructor and returned as is. A null key is accepted; for example,
	 * ReadOnlySync passes SharedMeta.getCachedKey, which is null before an unlock.
	 */
	private final SymmetricKey key;

	@Override
	public final void setParent(SymmetricKey pmk, MetaBase directory) {
		throw new SilentRuntimeException();
	}
}
