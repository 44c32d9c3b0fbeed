/*
 * Holds a version-ordered array of change keys and a wrapped folder key. It looks entries up by
 * version or by node type, and decrypts itself with a key taken from a JournaledChildren parent.
 * The entries travel in the secondary buffer and the folder key in the direct buffer.
 */
package app.journal;

import app.entity.Element;
import errors.ElementException;
import events2.ElementEvent;
import filefilter.FilterRecord;
import app.codec2.Serializer;
import app.security.WrappedKey;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import lombok.SneakyThrows;
import errors.ConnectionError;

public class SortedChangeIndex extends FilterRecord
{
	private WrappedKey folderKey;
	private ChangeKey[] entries;
	
	public final List<ChangeKey> entriesFor(long version) {
		List<ChangeKey> entries_ = new ArrayList<ChangeKey>();
		// binarySearch requires entries sorted ascending by version, and it may land on any of
		// several equal versions.
		int searchIndex = 
		Arrays.binarySearch(this.entries, version, new KeyComparator(this));
		if(searchIndex >= 0) {
			// This steps back past the first match before the forward loop collects matches. For
			// versions [2,4,4,4,7] and a hit at 2, the back loop stops at 0, and the forward loop
			// adds indices 1 to 3.
			while(--searchIndex >= 0 && this.entries[searchIndex].getVersion() == version) {}
			while(++searchIndex < this.entries.length && this.entries[searchIndex].getVersion() == version) {
				entries_.add(this.entries[searchIndex]);
			}
		}
		return entries_;
	}
	
	final public List<ChangeKey> entriesMatching(byte[] types, boolean getChildrenArrays) {
		List<ChangeKey> entries_ = new ArrayList<ChangeKey>();
		
		for(ChangeKey entry : entries) {
			// A null types array matches every node, and children-array keys are included only
			// when getChildrenArrays is true.
			if((types == null || entry.getNode().matchesAnyType(types)) 
					&& (getChildrenArrays || !entry.isChildrenArray())) {
				entries_.add(entry);
			}
		}
		return entries_;
	}
	
	
	@Override
	@SneakyThrows(ConnectionError.class)
	final public void assignFrom(Element assign) {
		assert(assign.elementKey.equals(getNodeKey())) : getNodeKey() + ", " + elementKey + ", " + assign.elementKey;
		// The parent must be a JournaledChildren, and it supplies the key for this element's key.
		this.decryptWithKey(((JournaledChildren)assign).getKeyRef(this.elementKey));
	}
	
	@Override
	public final FilterRecord rebind(Element parent) {
		// Always throws, so this record can never be rebound to another parent.
		throw new RuntimeException("Encryption is managed by server. No need for replacement.");
	}
	
	@Override
	final public ElementEvent getDefaultHandler() {
		try {
			return new ElementEvent(this.getParentElement(), this, app.access.ElementEvent.GENERAL);
		} catch (ElementException e) {
			// A failed parent lookup yields null instead of an event.
			return null;
		}
	}
		
	@Override
	final public short getTypeId() {
		return 24;
	}
	
	@Override
	public final int readFields(ByteBuffer buf) {
		int fieldCount = super.readFields(buf);
		byte pos = buf.get();
		for (int i = 0; i < pos; i++) {
			int fieldLength = Serializer.readFieldLength(buf);
			int code = buf.getInt();
			int mark = buf.position();
			switch(code)
			{
				case 1659526655:
					{
						int num = Serializer.readCount(buf);
						this.entries = new ChangeKey[num];
						for (int i2 = 0; i2 < num; i2++) {
							ChangeKey entry = ChangeKey.readFrom(buf);
							this.entries[i2] = entry;
						}
					}
					break;
				case 1450207104:
					this.folderKey = WrappedKey.deserialize(buf);
					break;
				default:
					addExtraField(buf, fieldLength, code, fieldCount);
					break;
			}
			readExtraField(buf, mark, fieldLength, code);
		}
		return ++fieldCount;
	}

	@Override
	final public int computeLength(ByteBuffer directBuf, ByteBuffer secondaryBuf) {
		int initialPosition = super.computeLength(directBuf, secondaryBuf);
		byte pos = 0;
		// the entries go to the secondary buffer and are counted there
		byte extraPos = 0;
		int secondaryInitialPosition = writeLengthPlaceholder(directBuf);
		int extraInitialPosition = writeLengthPlaceholder(secondaryBuf);
		if (this.entries != null) {
			extraPos++;
			int loc = writeHeaderPlaceholder(secondaryBuf, 1659526655);
			Serializer.writeCount(this.entries.length, secondaryBuf);

			for (ChangeKey entry : this.entries) {
				entry.writeTo(secondaryBuf);
			}
			patchLength(secondaryBuf, loc);
		}
		
		if (this.folderKey != null) {
			pos++;
			int loc = writeHeaderPlaceholder(directBuf, 1450207104);
			this.folderKey.serialize(directBuf);
			patchLength(directBuf, loc);
		}
		writeFieldGroup(directBuf, pos, secondaryInitialPosition, initialPosition);
		writeExtraFields(secondaryBuf, extraPos, extraInitialPosition, initialPosition);
		return ++initialPosition;
	}
	
	
	
}
