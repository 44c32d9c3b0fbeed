/*
 * Identifies a change by node, version and a flag byte whose lowest bit marks a children-array
 * change. Ordering uses only the version, while equality needs all three fields. readFrom and
 * writeTo use the same layout of node, then a long version, then the flag byte.
 */
package app.journal;

import app.access.CodeSets;
import app.access.ElementKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.nio.ByteBuffer;

public class ChangeKey implements Comparable
{
	private static final Logger log = LoggerFactory.getLogger(ChangeKey.class);
	
	private final ElementKey node;
	private final long version;
	
	private final byte flags;
	
	
	
	@Override
	public int compareTo(Object aThat) {
		ChangeKey cThat = (ChangeKey) aThat;
		// Keys with equal versions but different nodes compare as 0 while equals is false, so
		// sorted collections treat them as equal.
		return new Long(this.version).compareTo(new Long(cThat.version));
	}

	public ChangeKey(ElementKey node, long version, byte flags) {
		// A node outside childTypes is only logged and still accepted.
		if (!node.matchesAnyType(CodeSets.childTypes)) {
			log.warn("NCA contains non CHILDREN_ARRAY_TYPES element: " + node.toString());
		}
		this.node = node;
		this.version = version;
		this.flags = flags;
	}
	
	
	
	public ChangeKey(ElementKey node, long version) {
		this(node, version, (byte) 0);
	}
	
	public final ElementKey getNode() {
		return this.node;
	}
	
	public final long getVersion() {
		return this.version;
	}
	
	public final boolean isChildrenArray() {
		return (this.flags & 1) != 0;
	}
	
	@Override
	public boolean equals(Object that) {
		ChangeKey cThat = (ChangeKey)that;
		return (cThat.node.equals(this.node)) && (cThat.flags == this.flags) && (cThat.version == this.version);		
	}
	
	@Override
	public int hashCode() {
		// Uses only node, which matches equals, since equal keys always share a node.
		return this.node.hashCode();
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(this.node.toString());
		sb.append("(");
		sb.append(this.version);
		sb.append(",");
		sb.append(this.flags);
		sb.append(")");
		return sb.toString();
	}
	
	public static ChangeKey readFrom(ByteBuffer buf) 
	{
		return new ChangeKey(ElementKey.read(buf), buf.getLong(), buf.get());
	}
	
	final public void writeTo(ByteBuffer buf) {
		this.node.write(buf);
		buf.putLong(this.version);
		buf.put(this.flags);
	}
	
}
