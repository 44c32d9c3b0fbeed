/*
 * An exception that serialises itself into a ByteBuffer and back, carrying a retryable flag.
 * toBytes writes the type code, a flag byte, an optional message, the stack trace, the cause
 * (recursively) and length-prefixed subclass data. readFrom reads that same layout and rebuilds
 * any cause as a GenericRemoteException. decode peeks at the type code and lets the FACTORY chain
 * choose the concrete class.
 */
package rpc.errors;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.codec2.Serializer;
import app.common.BufferWriter;

import codec4.Encodable;

import transport.ChecksumException;

/**
 * Exception that can be written to and read from a ByteBuffer.
 */
public class RemoteException extends Exception implements BufferWriter, Encodable, Cloneable {
	private static final Logger log = LoggerFactory.getLogger(RemoteException.class);
	public static final ExceptionFactory2 FACTORY = new DefaultExceptionFactory();
	/**
	 * Set only by cloneWithCause, where it points a clone at its original. getCause prefers it
	 * over Throwable's own cause.
	 */
	private Throwable wrappedCause;
	/**
	 * Kept here rather than in Throwable, which always gets a null message, so the getMessage
	 * override decides the text.
	 */
	private String message;
	private boolean retryable;
	
	public RemoteException() {}

	/**
	 * The buffer must start with this class's type code, because readFrom asserts that the two
	 * match.
	 */
	public RemoteException(ByteBuffer fromBuffer) {
		readFrom(fromBuffer);
	}
	
	public RemoteException(String message) {
		super();
		this.message = message;
	}
	
	public RemoteException(String message, Throwable cause) {
		// Retryability is derived from the cause chain at construction.
		this(message, isRetryableCause(cause), cause);
	}
	
	private RemoteException(String message, boolean retryable, Throwable cause) {
		super(null, cause);
		this.message = message;
		this.retryable = retryable;
		// A cause with an empty stack trace makes this exception drop its own trace as well.
		if (cause != null && cause.getStackTrace().length == 0) {
			setStackTrace(new StackTraceElement[0]);
		}
	}
	
	public RemoteException(Throwable oth) {
		this(oth == null ? null : oth.getMessage(), oth);
	}
		
	@Override
	public Throwable getCause() {
		return wrappedCause == null ? super.getCause() : wrappedCause;
	}
	
	public static RemoteException wrap(Throwable e) {
		if (e instanceof RemoteException) {			
			// Cloning keeps the subclass and its type code, unlike new RemoteException(e).
			return ((RemoteException)e).cloneWithCause();
		}
		return new RemoteException(e);
	}
	
	public RemoteException cloneWithCause() {
		try {
			RemoteException clone = (RemoteException)clone();
			assert clone.getTypeId() == getTypeId(): clone.getTypeId() + ", " + getTypeId();
			clone.wrappedCause = this;
			// An original with no trace yields a clone with no trace.
			if (getStackTrace().length == 0) clone.setStackTrace(new StackTraceElement[0]);
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public String getMessage() { 
		// Never null: the message comes from this exception, else from the cause, else it is the
		// empty string.
		return message != null ? message : (getCause() != null ? getCause().getMessage() : "");
	}

	public boolean isRetryable() {
		// When its own flag is false, the answer comes from the cause. A RemoteException cause
		// answers recursively, and any other cause goes through isRetryableCause. The this check
		// guards against a cause that points to itself.
		if (!retryable && this != getCause() && getCause() != null) {
			if (getCause() instanceof RemoteException) {
				return ((RemoteException)getCause()).isRetryable();
			}
			return isRetryableCause(getCause());
		}
		return retryable;
	}
	
	/** type code used for encoding and decoding, -1 for the generic exception */
	public short getTypeId() {
		return -1;
	}
	
	/** read custom data (sub-class members) from NIO stream */
	protected void readCustomData(ByteBuffer buffer, int len) {
		if (len > 0) {
			((Buffer) buffer).position(buffer.position() + len);
			log.warn("Could not read custom data of len " + len
					+ " in "	+ this);
		}
	}
	
	/** write custom data (sub-class members) into NIO stream */
	protected void writeCustomData(ByteBuffer out) {
		// no-op
	}
	
	/**
	 * Saves the content of this error into stream.
	 * All stack trace and cause contents get saved. If the cause is not a
	 * RemoteException, it gets transformed into one (loosing non-message string contents).
	 */
	@Override
	public final void toBytes(ByteBuffer out) {
		out.putShort(getTypeId());
		
		final Throwable cause = getCause();
		RemoteException remoteCause = null;
		if (cause != null && cause != this) {
			if (cause instanceof RemoteException) {
				remoteCause = (RemoteException) cause;
			} else {
				// A foreign cause is converted. For example, an IOException with message "boom"
				// becomes "IOException: boom", with its trace, retryability and own cause carried
				// over so the chain continues.
				remoteCause = new RemoteException(cause.getClass().getSimpleName() + ": " + cause.getMessage(), isRetryableCause(cause), cause.getCause());
				remoteCause.setStackTrace(cause.getStackTrace());
			}
		}
		// Flag bits: 0x1 marks a cause, 0x2 a message and 0x4 retryable.
		byte flags = getCause() != null ? (byte)0x1 : 0;
		if (message != null) {
			flags |= 0x2;
		}
		if (isRetryable()) {
			flags |= 0x4;
		}
		out.put(flags);
		
		if (message != null) {
			Serializer.writeString(message, out);
		}
		
		final StackTraceElement[] st = getStackTrace();
		// The trace count is a short. Each element follows as class, method and file strings plus
		// an int line number.
		out.putShort((short)st.length);
		for (int i = 0; i < st.length; ++i) {
			Serializer.writeString(st[i].getClassName(), out);
			Serializer.writeString(st[i].getMethodName(), out);
			Serializer.writeString(st[i].getFileName(), out);
			out.putInt(st[i].getLineNumber());
		}		
		if (remoteCause != null) {
			remoteCause.toBytes(out);
		}
		
		// custom data (derived class fields) length followed by content
		int pos = out.position();
		// Reserves an int, lets the subclass write its data, then patches in the length. The
		// length counts the prefix itself, so empty data stores 4.
		out.putInt(0);
		writeCustomData(out);
		out.putInt(pos, out.position() - pos);
	}
	
	public final static RemoteException fromBytes(ByteBuffer buffer, String from) {
		// The leading byte is skipped. The markers read below are checked only by asserts, so when
		// asserts are disabled they are simply read and discarded.
		buffer.get();
		short scode = buffer.getShort();
				
		RemoteException ret = null;		
		// Always yields a GenericRemoteException, whatever code was read.
		ret = new GenericRemoteException(scode);
		
		int dcode = buffer.getInt();
		assert dcode == 1179402567;
		byte rpcv = buffer.get();
		assert rpcv == 1;
		ret.setFlags(buffer.get());
		dcode = buffer.getInt();
		assert dcode == 1230197589;
		byte ttype = buffer.get();
		assert ttype == 4;
		int slen = buffer.getInt();
		
		if (scode != ret.getTypeId()) {
			log.warn("Exception of type " + scode + " not found, falling back to generic SerializableException");
		}
		// An empty buffer with length 0 means no custom data is read.
		ret.readCustomData(ByteBuffer.allocate(0), 0);
		
		ret.message = "Received error " + slen + " of type " + scode + " from " + from;	
		
		return ret;		
	}
	
	/**
	 * Loads the content from stream
	 */
	@Override
	public final void readFrom(ByteBuffer buffer) {
		// The first short is the type code, despite the variable's name.
		short size = buffer.getShort();
		assert size == getTypeId();
		byte flags = buffer.get();
		if ((flags & 0x2) == 0x2) {
			message = Serializer.readString(buffer);
		}
		// Messages longer than 200 chars are cut to 200 followed by "...".
		if (message != null && message.length() > 200) {
			message = message.substring(0, 200) + "...";
		}
		// Only the retryable bit of the flags is stored.
		setFlags(flags);
				
		StackTraceElement st[] = new StackTraceElement[buffer.getShort()];
		for (int i = 0; i < st.length; ++i) {
			String className = Serializer.readString(buffer);
			String methodName = Serializer.readString(buffer);
			String fileName = Serializer.readString(buffer);
			int lineNumber = buffer.getInt();
			st[i] = new StackTraceElement(className, methodName, fileName, lineNumber);
		}
		setStackTrace(st);
		
		if ((flags & 0x1) == 0x1) {
			try {
				// The code is peeked without moving the position, because inner.readFrom reads it
				// again. The cause is always rebuilt as a GenericRemoteException.
				short code = buffer.getShort(buffer.position());
				GenericRemoteException inner = new GenericRemoteException(code);
				inner.readFrom(buffer);
				// This succeeds only while Throwable's cause is still unset, as after no-arg
				// construction. Calling readFrom a second time on the same object fails here.
				initCause(inner);
			} catch (IllegalStateException e) {
				// initCause may be called only once
				throw new IllegalStateException("Could not init cause of " + getClass(), e);
			}	
		}		
		
		// custom data (derived class fields) length followed by content
		int pos = buffer.position();
		int oldLimit = buffer.limit();
		int slen = buffer.getInt();
		// The length must cover at least its own 4 bytes, and its content must fit in what
		// remains. For example, slen 10 means 6 content bytes.
		if (slen < 4 || slen - 4 > buffer.remaining()) {
			throw new IllegalStateException("Invalid custom data length " + slen + " in " + getClass());
		}
		((Buffer) buffer).limit(pos + slen);
		readCustomData(buffer, slen - 4);
		assert buffer.position() == pos + slen;
		((Buffer) buffer).position(pos + slen);
		((Buffer) buffer).limit(oldLimit);
	}
	
	private void setFlags(byte flags) {
		retryable = (flags & 0x4) == 0x4;
	}
	
	/** Factory method to create exceptions of appropriate types
	 * 
	 * @param buffer the stream to read code and data from
	 * @return the decoded exception object
	 */
	public static RemoteException decode(ByteBuffer buffer) {
		// FACTORY falls back to GenericRemoteException for unknown codes.
		return FACTORY.decode(buffer);
	}
	
	/** whether the cause chain holds an error worth retrying */
	private static boolean isRetryableCause(Throwable e) {
		// Walks the cause chain and returns true at the first link that matches a listed type, a
		// listed simple class name, a listed message substring, or a superclass named
		// DatabaseException. Matching by simple name means those classes need not be on the
		// classpath.
		while (e != null) {
			String msg = e.getMessage();
			if (e instanceof InterruptedException)
				return true;
			if (e instanceof ClosedByInterruptException)
				return true;
			if (e instanceof ClosedChannelException)
				return true;
			if (e instanceof ThreadDeath)
				return true;
			if (e instanceof DeadlineException)
				return true;
			if (e instanceof ChecksumException)
				return true;
			if (e instanceof ChainedIOException)
				return true;
			if (e instanceof TimeoutException)
				return true;
			if (e instanceof OutOfMemoryError)
				return true;
			if ("HUnavailableException".equals(e.getClass().getSimpleName()))
				return true;
			if ("HectorTransportException".equals(e.getClass().getSimpleName()))
				return true;
			if ("HPoolRecoverableException".equals(e.getClass().getSimpleName()))
				return true;
			if ("HInactivePoolException".equals(e.getClass().getSimpleName()))
				return true;
			if ("HPoolExhaustedException".equals(e.getClass().getSimpleName()))
				return true;
			if ("HTimedOutException".equals(e.getClass().getSimpleName()))
				return true;
			if ("PoolIllegalStateException".equals(e.getClass().getSimpleName()))
				return true;
			if ("HectorException".equals(e.getClass().getSimpleName()) && msg.startsWith("All host pools marked down")) {	
				return true;
			}
			if (e.getMessage() != null) {
				String m = e.getMessage();
				if (m.contains("DbState.CLOSED") || m.contains("non-open Environment")
						|| m.contains("Lock expired")
						|| m.contains("A transaction was not supplied when opening")) {
					return true;
				}
			}
			// Climbs superclasses up to Throwable, looking for the simple name DatabaseException.
			Class<?> c = e.getClass();
			boolean found = false;
			while (true) {
				if ("DatabaseException".equals(c.getSimpleName())) {
					found = true;
					break;
				}
				if (c == Throwable.class) {
					break;
				}
				c = c.getSuperclass();
			}
			if (found) {
				return true;
			}
			// The walk stops when a cause refers to itself, and the loop also ends on a null
			// cause.
			if (e != e.getCause()) {
				e = e.getCause();
			} else {
				return false;
			}
		}
		return false;
	}
}
