/*
 * Holds an array of ChildLinks, kept in permission-name order by addLink and serialized as a
 * length followed by each link. A list read from a buffer holds its links in encrypted form. load
 * decrypts each link with the folder key and drops any link that fails to decode. Only after that
 * can the find methods and the comparator, which call getNode, be used. addLink, removeLink and
 * load swap in a new array under the instance lock.
 */
package tree;

import app.access.ElementKey;
import app.access.ElementMetadata;
import app.access.FileName;
import app.codec2.Serializer;
import app.security.SymmetricKey;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Comparator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import protocol.BaseRuntimeException;
import sys.ArrayUtils;

/**
 * A sorted list of links to child elements.
 */
public class LinkList
{
	private static final Logger log = LoggerFactory.getLogger(LinkList.class);
	private static final Comparator<ChildLink> linkOrder = new LinkComparator();
	private ChildLink[] links;

	@Override
	public Object clone()
	{
		return copy();
	}

	/**
	 * Create an empty link list.
	 */
	public LinkList()
	{
		links = new ChildLink[0];
	}

	public LinkList(ByteBuffer buf)
	{
		int size = Serializer.readLength(buf);
		// Each link takes at least one byte, so a count larger than the remaining bytes cannot be
		// valid and is rejected before allocating.
		if (size < 0 || size > buf.remaining())
			throw new BufferUnderflowException();
		ChildLink[] temp = new ChildLink[size];
		for (int iter = 0; iter < size; ++iter)
			temp[iter] = ChildLink.read(buf);

		this.links = temp;
	}

	private LinkList(ChildLink[] links)
	{
		super();
		this.links = links;
	}

	public final synchronized void load(SymmetricKey codec)
	{
		for (int iter = 0; iter < links.length; ++iter)
			try
			{
				links[iter].decode(codec);
				links[iter].getNode();
			}
			catch (BaseRuntimeException ex)
			{
				log.warn("Lost link, " + ex, ex);
				// Drop the broken link and step iter back so the link shifted into this slot is
				// tried next; losing index 2 of 5 leaves 4 links and retries index 2.
				links = ArrayUtils.removeAt(links, iter, new ChildLink[links.length - 1]);
				--iter;
			}
			catch (BufferUnderflowException ex)
			{
				log.error("Lost link, " + ex, ex);
				links = ArrayUtils.removeAt(links, iter, new ChildLink[links.length - 1]);
				--iter;
			}
		checkNodes();
	}

	public final void checkNodes()
	{
		for (ChildLink link : links)
			assert link.getNode() != null;
	}

	public final synchronized int addLink(ChildLink link)
	{
		// An exact hit on the same name throws, so names stay unique; otherwise -ret - 1 is the
		// sorted insertion point.
		int ret = Arrays.binarySearch(this.links, link, linkOrder);
		if (ret < 0)
		{
			ret = -ret - 1;
			links = ArrayUtils.insertAt(links, link, ret, new ChildLink[links.length + 1]);
		}
		else
			throw new BaseRuntimeException();
		return ret;
	}

	public final int size()
	{
		return links.length;
	}

	public final ElementMetadata findByName(FileName key)
	{
		ElementMetadata ret = null;
		for (ChildLink link : links)
			if (link.getNode().getPermissions().equals(key))
			{
				ret = link.getNode();
				break;
			}
		return ret;
	}

	public final ElementMetadata findById(ElementKey k)
	{
		ElementMetadata ret = null;
		for (ChildLink link : links)
			if (link.getNode().getSecondaryKey().equals(k))
			{
				ret = link.getNode();
				break;
			}
		return ret;
	}

	public final ChildLink findLink(ElementKey k, FileName key)
	{
		ChildLink ret = null;
		for (ChildLink link : links)
			if (link.getNode().getPrimaryKey().equals(k)
					&& (key == null || key.equals(link.getNode().getPermissions())))
			{
				ret = link;
				break;
			}
		return ret;
	}

	public final synchronized boolean removeLink(ElementKey k, FileName key)
	{
		boolean ret = false;
		for (ChildLink link : links)
			if (link.getNode().getPrimaryKey().equals(k)
					&& (key == null || key.equals(link.getNode().getPermissions())))
			{
				// Only the first link with a matching primary key is removed, and its name must
				// also match when one is given; a null name matches any.
				links = ArrayUtils.removeElement(links, link, new ChildLink[links.length - 1]);
				ret = true;
				break;
			}
		return ret;
	}

	public final void write(ByteBuffer buf)
	{
		// Reading the field once makes the count and the links written come from the same array,
		// even if another thread swaps in a new one.
		ChildLink[] links = this.links;
		Serializer.writeLength(links.length, buf);
		for (ChildLink link : links)
			link.write(buf);
	}

	public final LinkList copy()
	{
		ChildLink[] links = this.links;
		ChildLink[] temp = new ChildLink[links.length];
		// Each link is copied, which also gives the new list its own copy of any decoded node.
		for (int iter = 0; iter < links.length; ++iter)
			temp[iter] = links[iter].copy();
		return new LinkList(temp);
	}

	public final ChildLink[] getLinks()
	{
		return links;
	}
}
