package tree;

import app.access.ElementKey;
import app.access.ElementMetadata;
import app.access.FileName;
import app.codec2.Serializer;
import app.security.SymmetricKey;
import com.lanladex.common.security.provider.CryptoUtils;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import protocol.BaseRuntimeException;
import sys.ArrayUtils;

/**
 * A folder node, which is a list of children along with a list of links to
 * further children, stored in encrypted form.
 */
public class FolderNode implements Cloneable
{
	/**
	 * Direct children are kept sorted by name through this comparator.
	 */
	private static final Comparator<ElementMetadata> byName = new KeyComparator();
	private SymmetricKey codec;
	/**
	 * Non-null means the children are still encrypted. In that state children is null and load
	 * must run first.
	 */
	private ByteBuffer data;
	private ElementMetadata[] children;
	private LinkList links;

	@Override public synchronized Object clone()
	{
		return copy();
	}

	/**
	 * Create an empty node.
	 *
	 * @param codec the key used to encrypt the children.
	 */
	public FolderNode(SymmetricKey codec)
	{
		this.children = new ElementMetadata[0];
		this.links = new LinkList();
		this.codec = codec;
	}

	private FolderNode(ByteBuffer buf)
	{
		byte type = buf.get();
		// format version
		assert (type == 2);
		int size = Serializer.readLength(buf);
		// Rejects a length larger than the bytes left before allocating.
		if (size < 0 || size > buf.remaining())
			throw new BufferUnderflowException();
		data = ByteBuffer.allocate(size);
		// Narrows the limit to copy exactly size bytes, then restores it so that LinkList starts
		// reading right after them.
		int limit = buf.limit();
		((Buffer)buf).limit(size + buf.position());
		data.put(buf);
		((Buffer)buf).limit(limit);
		links = new LinkList(buf);
	}

	/**
	 * Decrypt the serialized children and links with the given key, if this
	 * has not been done yet.
	 *
	 * @param codec the decoding key.
	 */
	public final synchronized void load(SymmetricKey codec)
	{
		// Decrypts only once. Later calls only check the link nodes.
		if (data != null)
		{
			this.codec = codec;
			((Buffer)data).clear();
			ByteBuffer encData = codec.decrypt(data);
			ArrayList<ElementMetadata> decoded = new ArrayList<ElementMetadata>();
			while (encData.hasRemaining())
				decoded.add(ElementMetadata.readFrom(encData));
			children = decoded.toArray(new ElementMetadata[decoded.size()]);
			links.load(codec);
			// Marks the node as loaded; write then re-encrypts from children.
			data = null;
		}
		links.checkNodes();
	}

	/**
	 * Return the index of the newly inserted link.
	 *
	 * @param link the new link.
	 * @return the index of the new link in the sorted link list.
	 */
	public final int addLink(ChildLink link)
	{
		// Without a codec the node is not loaded yet, so the link stays encoded.
		if (codec != null)
			link.decode(codec);
		return links.addLink(link);
	}

	/**
	 * Return the count of children and permission links in this folder node.
	 *
	 * @return the count of children in this node.
	 */
	public final int size()
	{
		return children.length + links.size();
	}

	/**
	 * Matches on primary key, and also on name when the child has one. Renames the match and
	 * re-sorts.
	 */
	public final boolean updateNode(ElementMetadata child, FileName permissions)
	{
		boolean ret = false;
		ElementKey k = child.getPrimaryKey();
		FileName key = child.getPermissions();
		ElementMetadata node = null;
		for (ElementMetadata store : children)
			if (store.getPrimaryKey().equals(k)
					&& (key == null || key.equals(store.getPermissions())))
			{
				node = store;
				break;
			}
		if (node == null)
		{
			ChildLink link;
			if ((link = links.findLink(k, key)) != null)
				node = link.getNode();
		}
		if (node != null)
		{
			node.setPermissions(permissions);
			sortChildren();
			ret = true;
		}
		return ret;
	}

	private ElementMetadata findChild(ElementKey key)
	{
		// Requires load to have run.
		assert (data == null);
		ElementMetadata ret = null;
		for (ElementMetadata child : children)
			if (child.getSecondaryKey().equals(key))
			{
				ret = child;
				break;
			}
		if (ret == null)
			ret = links.findById(key);
		return ret;
	}

	/**
	 * Remove the element with the given secondary key. If no such element
	 * exists, nothing is removed.
	 * <p>
	 * This method does not return the removed element.
	 * </p>
	 *
	 * @param key the secondary key of the element to remove.
	 * @return true if the element was successfully removed.
	 */
	public final synchronized boolean removeChild(ElementKey key)
	{
		// Only keys with type code 19 are accepted.
		assert key.getTypeCode() == 19 : key;
		boolean ret = false;
		ElementMetadata node = null;
		if ((node = findChild(key)) != null)
			ret = removeNode(node);
		return ret;
	}

	/** Whether a child or link with the given secondary key is in the table. */
	public final synchronized boolean contains(ElementKey key)
	{
		return findChild(key) != null;
	}

	/**
	 * Keep the element with the given secondary key with this node's direct children: one held
	 * through a link becomes a direct child; a direct child or an absent key stays as it is.
	 */
	public final synchronized void add(ElementKey key)
	{
		ElementMetadata node = links.findById(key);
		if (node != null && links.removeLink(node.getPrimaryKey(), node.getPermissions()))
			addChild(node);
	}

	public final void addChild(ElementMetadata node)
	{
		// A codec is needed so that write can encrypt the new child.
		assert (codec != null);
		children = ArrayUtils.appendElement(children, node, new ElementMetadata[children.length + 1]);
		sortChildren();
	}

	/**
	 * Attempt to remove the given child element from the children of this
	 * node or, failing that, from its links.
	 *
	 * @param child the child to remove.
	 * @return true if a child was removed.
	 */
	public final synchronized boolean removeNode(ElementMetadata child)
	{
		ElementKey k = child.getPrimaryKey();
		FileName key = child.getPermissions();
		for (ElementMetadata store : children)
			if (store.getPrimaryKey().equals(k)
					&& (key == null || key.equals(store.getPermissions())))
			{
				children = ArrayUtils.removeElement(children, store, new ElementMetadata[children.length - 1]);
				return true;
			}
		return links.removeLink(k, key);
	}

	/**
	 * Read in the contents of this node.
	 *
	 * @param buf the buffer to read the node from.
	 * @return a new node with links.
	 */
	public static FolderNode read(ByteBuffer buf)
	{
		return new FolderNode(buf);
	}

	/**
	 * Write out the contents of this node.
	 *
	 * @param buf the target to write the node.
	 */
	public final synchronized void write(ByteBuffer buf)
	{
		// The same tag byte the reader expects.
		buf.put((byte)2);
		if (data == null)
		{
			int len = 0;
			for (ElementMetadata child : children)
				len += child.encodedSize();
			// Writes the block-rounded size because encryption pads. For example, with 16-byte
			// blocks, 37 becomes 48. An empty node writes 0 and no ciphertext.
			Serializer.writeLength((len == 0) ? 0 : (int)CryptoUtils.roundUpToBlock(len), buf);
			if (len > 0)
			{
				ByteBuffer encData = ByteBuffer.allocate(len);
				for (ElementMetadata child : children)
					child.write(encData);
				((Buffer)encData).flip();
				codec.encrypt(encData, buf, null);
			}
		}
		else
		{
			((Buffer)data).clear();
			Serializer.writeLength(data.remaining(), buf);
			buf.put(data);
		}
		links.write(buf);
	}

	public final synchronized FolderNode copy()
	{
		FolderNode ret;
		try
		{
			// Shallow clone, then copies children, data and links so the copy can change
			// independently.
			ret = (FolderNode)super.clone();
			if (children != null)
			{
				ret.children = new ElementMetadata[children.length];
				for (int iter = 0; iter < children.length; ++iter)
					ret.children[iter] = children[iter].copy();
			}
			if (data != null)
			{
				((Buffer)data).clear();
				assert (data.remaining() == data.limit());
				ret.data = ByteBuffer.allocate(data.remaining());
				ret.data.put(data);
			}
			ret.links = links.copy();
		}
		catch (CloneNotSupportedException ex)
		{
			throw new BaseRuntimeException(ex);
		}
		return ret;
	}

	public final ElementMetadata[] getChildren()
	{
		// Returns the internal array, not a copy.
		return children;
	}

	public final ChildLink[] getLinks()
	{
		return links.getLinks();
	}

	public final ElementMetadata[] getAllChildren()
	{
		// Link nodes follow the direct children. With no links, the internal array itself is
		// returned.
		ChildLink[] linkSinks = links.getLinks();
		if (linkSinks.length != 0)
		{
			assert (data == null);
			ElementMetadata[] ret = new ElementMetadata[children.length + linkSinks.length];
			System.arraycopy(children, 0, ret, 0, children.length);
			for (int iter = 0; iter < linkSinks.length; ++iter)
				ret[children.length + iter] = linkSinks[iter].getNode();
			return ret;
		}
		else
			return children;
	}

	public final ElementMetadata findByName(FileName permissions)
	{
		ElementMetadata node = null;
		for (ElementMetadata child : children)
			if (child.getPermissions().equals(permissions))
			{
				node = child;
				break;
			}
		if (node == null)
			node = links.findByName(permissions);
		return node;
	}

	/**
	 * Decrypts with the old key; later writes encrypt with the new one.
	 */
	public final void reload(SymmetricKey perms, SymmetricKey newPerms)
	{
		load(perms);
		codec = newPerms;
	}

	private void sortChildren()
	{
		Arrays.sort(children, byName);
	}
}
