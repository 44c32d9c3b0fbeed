/*
 * Base element error sent as a remote exception, naming the failing element by a held Element, a
 * key pair or a cache key. The getters resolve these in that order. writeCustomData writes the
 * first key available under a tag, and readCustomData restores only that key. Subclasses override
 * describe, isPermanent, isLoadRetryable, getErrorState and getTypeId; here these give ERROR,
 * false, false and 1800.
 */
package errors;

import app.access.ElementEvent;

import app.access.ElementKey;

import app.access.KeyPair;

import app.entity.Element;

import app.resources.Messages;

import rpc.errors.RemoteException;

import java.nio.ByteBuffer;

public class ElementException extends RemoteException
{
	private ElementKey cacheKey;
	private KeyPair element;
	Element item;

	public ElementException()
	{
	}

	public ElementException(String message)
	{
		super(message);
	}

	public ElementException(KeyPair element, Throwable cause)
	{
		super(cause);
		this.element = element;
	}

	public ElementException(String message, Element item)
	{
		super(message);
		this.item = item;
	}

	public ElementException(KeyPair element)
	{
		super((String) null);
		this.element = element;
	}

	public ElementException(Element item)
	{
		this.item = item;
	}

	public ElementException(Element item, Exception cause)
	{
		super(cause);
		this.item = item;
	}

	public ElementException(ByteBuffer buffer)
	{
		super(buffer);
	}

	// Tag byte: 1 = nothing follows, 2 = cache key follows, 3 = element key pair follows
	@Override
	protected void readCustomData(ByteBuffer buffer, int version)
	{
		byte type = buffer.get();
		assert (type == 1 || type == 2 || type == 3) : type;
		if(type == 2)
			this.cacheKey = ElementKey.read(buffer);
		else if(type == 3)
			this.element = KeyPair.read(buffer);
	}

	@Override
	protected void writeCustomData(ByteBuffer buffer)
	{
		KeyPair item;
		ElementKey cacheKey;
		// A key pair, taken from the item or the field, is written in preference to a cache key;
		// tag 2 is used only when no pair exists.
		if((item = getElement()) != null) {
			buffer.put((byte) 3);
			item.write(buffer);
		} else if((cacheKey = getCacheKey()) != null) {
			buffer.put((byte) 2);
			cacheKey.write(buffer);
		} else {
			buffer.put((byte) 1);
		}
	}

	public final ElementKey getCacheKey()
	{
		ElementKey cacheKey;
		if(this.cacheKey != null)
			cacheKey = this.cacheKey;
		else  {
			KeyPair i = this.getElement();
			// With no stored cache key, the key comes from the pair's element, so an exception
			// built from a KeyPair still yields one; with neither, the result is null.
			cacheKey = i == null ? null : i.getElement();
		}
		return cacheKey;
	}

	public final KeyPair getElement()
	{
		KeyPair result;
		// A held Element overrides the stored pair, and its hasKeyId result is returned, so for
		// Element-built exceptions the pair is read from the item on each call.
		if (item == null)
			result = element;
		else
			result = item.hasKeyId();
		return result;
	}

	public final Element getItem()
	{
		return item;
	}

	public String describe()
	{
		String m = getMessage();
		if(m == null)
		{
			m = Messages.translate("Error.ElementException.SignInAgain");
		}
		return m;
	}

	@Override
	public String getMessage()
	{
		String msg = super.getMessage();
		// A null or empty message becomes the class name, and the pair, or the cache key if there
		// is no pair, is appended. With neither, the result is "errors.ElementException: null".
		String s = msg == null || "".equals(msg) ? getClass().getName() : msg;
		return new StringBuilder().append(s).append(": ").append(getElement() != null ? getElement() : getCacheKey()).toString();
	}

	@Override
	public String toString()
	{
		return getMessage();
	}

	public ElementEvent getErrorState()
	{
		return ElementEvent.ERROR;
	}

	public boolean isPermanent()
	{
		return false;
	}

	public boolean isLoadRetryable()
	{
		return false;
	}

	@Override
	public short getTypeId()
	{
		return 1800;
	}

	/** A copy to throw, its cause the stored original. */
	public ElementException copy()
	{
		return (ElementException) cloneWithCause();
	}
}
