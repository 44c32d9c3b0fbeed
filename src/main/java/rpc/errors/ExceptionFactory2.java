package rpc.errors;

import java.nio.ByteBuffer;

/**
 * Base class for local factories of exceptions thrown remotely (create serialized exceptions)
 * 
 * Each factory instance handles a different set of exception types,
 * each type is defined by a unique short code
 */
public abstract class ExceptionFactory2 {
	private ExceptionFactory2 next;

	public final synchronized void link(ExceptionFactory2 f) {
		assert f.next == null;
		if (f.getClass() == this.getClass()) {
			return;
		}
		if (next == null) {
			next = f;
		} else {
			next.link(f);
		}
	}

	public final RemoteException decode(ByteBuffer buffer) {
		ExceptionFactory2 h = this;
		short type = buffer.getShort(buffer.position());
		RemoteException ret = null;
		while (h != null) {
			ret = h.createType(type);
			if (ret != null) {
				break;
			}
			h = h.next;
		}
		if (ret == null) {
			ret = new GenericRemoteException(type);
		}
		ret.readFrom(buffer);
		return ret;
	}

	/**
	 * The method should try to create an new exception instance for the given code.
	 * 
	 * @param type class code
	 * @return the new instance or null if this factory cannot deal with that code value.
	 */
	protected abstract RemoteException createType(short type);
}
