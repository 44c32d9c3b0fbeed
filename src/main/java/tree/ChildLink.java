package tree;

import app.access.ElementMetadata;
import app.security.SymmetricKey;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import protocol.BaseRuntimeException;

/**
 * A link to a child that holds the child's node, its encrypted form, or both.
 */
public class ChildLink implements Cloneable
{
	/**
	 * Holds the node, its encrypted bytes, or both. encode fills data lazily and decode fills
	 * node.
	 */
	private SymmetricKey codec;
	private ByteBuffer data;
	private ElementMetadata node;
	private SizedBuffer trailer;

	@Override
	public Object clone()
	{
		return copy();
	}

	/**
	 * A new link that links to the given node.
	 *
	 * @param node the new node instance.
	 * @param codec the key with which to encrypt the serialized form.
	 */
	public ChildLink(ElementMetadata node, SymmetricKey codec)
	{
		assert (node != null);
		this.node = node;
		this.codec = codec;
	}

	private ChildLink(ByteBuffer buf)
	{
		byte type = buf.get();
		assert (type == 1
				|| type == 2);
		// Signed short length, at most 32767, the same bound write asserts.
		int size = buf.getShort();
		if (size < 0 || size > buf.remaining())
			throw new BufferUnderflowException();
		data = ByteBuffer.allocate(size);
		int limit = buf.limit();
		((Buffer)buf).limit(size + buf.position());
		data.put(buf);
		((Buffer)buf).limit(limit);
		((Buffer)data).flip();
		// Read-only, since copy shares this buffer with its clones.
		data = data.asReadOnlyBuffer();
		// version 2 carries a trailer
		if (type == 2)
			trailer = SizedBuffer.read(buf);
	}

	/**
	 * Decode the node.
	 *
	 * @param fromCodec the key to decrypt this node with.
	 */
	public final void decode(SymmetricKey fromCodec)
	{
		// fromCodec is used only while node is still missing.
		if (node == null)
			node = ElementMetadata.readFrom(fromCodec.decrypt(data.slice()));
		assert (node != null);
	}

	public final ElementMetadata getNode()
	{
		assert (node != null);
		return node;
	}

	public final void write(ByteBuffer buf)
	{
		// Tag 2 is written exactly when a trailer is present, mirroring the reader.
		buf.put(trailer == null ? (byte)1
				: (byte)2);
		encode();
		// A slice so that writing does not move data's position.
		ByteBuffer scratch = data.slice();
		assert (scratch.remaining() <= 32767) /* Short.MAX_VALUE */;
		buf.putShort((short)scratch.remaining());
		buf.put(scratch);
		if (trailer != null)
			trailer.write(buf);
	}

	@Override
	public boolean equals(Object obj)
	{
		ChildLink that = (ChildLink)obj;
		// Equality compares the encrypted bytes, so both sides are encoded first.
		encode();
		that.encode();
		return data.equals(that.data);
	}

	@Override
	public int hashCode()
	{
		encode();
		return data.hashCode();
	}

	private void encode()
	{
		// Encrypts only once. Changes to node after that do not reach data or write.
		if (data == null)
		{
			ByteBuffer scratch = ByteBuffer.allocate(node.encodedSize());
			node.write(scratch);
			assert (scratch.remaining() == 0);
			((Buffer)scratch).flip();
			data = codec.encrypt(scratch, (int[])null);
			assert (data.remaining() >= node.encodedSize());
		}
	}

	public final ChildLink copy()
	{
		try
		{
			ChildLink ret = (ChildLink)super.clone();
			// The node is deep-copied, while data and the trailer are shared.
			ret.node = (node == null) ? null : node.copy();
			return ret;
		}
		catch (CloneNotSupportedException ex)
		{
			throw new BaseRuntimeException(ex);
		}
	}

	public static ChildLink read(ByteBuffer buf)
	{
		return new ChildLink(buf);
	}
}
