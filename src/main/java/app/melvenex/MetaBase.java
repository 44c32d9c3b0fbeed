package app.melvenex;

import app.serial.reader.SerializationException;
import app.entity.Element;
import errors.ConnectionError;
import errors.WrappedCacheException;
import app.protocol.CryptoException;
import app.security.SymmetricKey;
import app.serial.reader.BaseMessage;
import protocol.BaseRuntimeException;
import protocol.IllegalOperationException;

// Key data of an element
public abstract class MetaBase extends BaseMessage implements Cloneable {
	@Override public Object clone() {
		return copy();
	}
	// Shallow copy
	public MetaBase copy() {
		try {
			return (MetaBase) super.clone();
		} catch (CloneNotSupportedException e) {
			// Turns the checked exception into an unchecked one.
			throw new BaseRuntimeException();
		}
	}
	public abstract SymmetricKey getOwnKey();
	public abstract SymmetricKey getParentKey();
	// Returns the key to access a data record
	public SymmetricKey getKey() throws CryptoException {
		throw new IllegalOperationException();
	}
	// Derives a new key from powerKey and links it to the child
	public abstract SymmetricKey resolveChild(MelveNex child, SymmetricKey powerKey);
	// Unlocks the element with the key taken from group
	public abstract void loadFrom(Element element, MetaBase group) throws ConnectionError, SerializationException;
	/**
	 * Implementations throw WrappedCacheException when the stored link does not match.
	 */
	public abstract void verifyParent(SymmetricKey metaKey, MetaBase group) throws WrappedCacheException;
	// Sets both keys
	public abstract void setKeys(SymmetricKey powerKey, SymmetricKey metaKey);
	// Set the parent meta key
	public abstract void setParent(SymmetricKey metaKey, MetaBase group);
}
