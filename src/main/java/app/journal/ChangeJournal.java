/*
 * Keeps an array of change entries, newest first, beside a map from version stamp to a change
 * count. The add methods prepend entries. consolidate drops the oldest entries counted under a
 * stamp in another journal and adopts that journal's map, and trimVersions discards stamps below a
 * sent index. readFields and writeFields carry both collections as tagged fields.
 */
package app.journal;

import app.access.CodeSets;
import app.access.ElementKey;
import app.queue.MetaExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import app.serial.reader.BaseMessage;
import app.codec2.Serializer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChangeJournal extends BaseMessage
{
	private static final Logger log = LoggerFactory.getLogger(ChangeJournal.class);
	
	/**
	 * Replaced by a new array on every change rather than edited in place, so a reader holding the
	 * old reference sees a fixed snapshot.
	 */
	private ChangeEntry[] changes = new ChangeEntry[0];
	
	private Map<Integer, Integer> versionStamps = Collections.synchronizedMap(new HashMap<Integer, Integer>());
	
	@Override
	public Object clone() {
		return copy();
	}
	
	/**
	 * The array is newest first, so when a node occurs twice at this version the later-added entry
	 * is kept. The duplicate scan makes this quadratic.
	 */
	final public List<ChangeEntry> changesFor(long version) {
		List<ChangeEntry> entries = new ArrayList<ChangeEntry>();
		for (int i = 0; i < changes.length; i++) {
			ChangeEntry entry = changes[i];
			if(entry.key.getVersion() == version) {
				boolean shouldAdd = true;
				for(ChangeEntry e2 : entries) {
					if(e2.key.getNode().equals(entry.key.getNode())) {
						shouldAdd = false;
					}
				}
				if(shouldAdd) entries.add(entry);
			}
		}
		return entries;	
	}
	
	final public List<ChangeEntry> changesMatching(byte[] types) {
		List<ChangeEntry> entriesList = new ArrayList<ChangeEntry>();
		for(ChangeEntry entry : changes) {
			// A null or empty types array matches every entry, again keeping only the newest entry
			// per node.
			if(types == null || types.length == 0 || entry.key.getNode().matchesAnyType(types)) {
				boolean shouldAdd = true;
				for(ChangeEntry e2 : entriesList) {
					if(e2.key.getNode().equals(entry.key.getNode())) {
						shouldAdd = false;
					}
				}
				if(shouldAdd) entriesList.add(entry);
			}
		}
		return entriesList;
	}
	
	final public void addChildChange(ElementKey node, long version) {
		prependChange(new ChangeEntry(new ChangeKey(node, version), false));
	}
	
	final public void addRemoval(ElementKey node, long version) {
		prependChange(new ChangeEntry(new ChangeKey(node, version), true));
	}

	final public void addChildrenArrayChange(ElementKey node, long version) {
		prependChange(new ChangeEntry(new ChangeKey
				(node, version, (byte) 1), false));
	}

	/**
	 * Costs one full array copy per call. Index 0 is always the most recent change.
	 */
	private void prependChange(ChangeEntry entry) {
		
		ChangeEntry[] newArray = new ChangeEntry[changes.length + 1];
		
		newArray[0] = entry; // prepend entry;
		System.arraycopy(changes, 0, newArray, 1, changes.length);
		changes = newArray;
	}
	
	public final void consolidate(int versionStampAtConsolidation, ChangeJournal consolidatedJournal) {
		Integer changesToConsolidate = consolidatedJournal.versionStamps.get(versionStampAtConsolidation);
		
		assert(changesToConsolidate != null);
		assert(changesToConsolidate > 0) : changesToConsolidate;

		// For example, with 5 changes and a stamp count of 3, changesToKeep is 2, so indices 0 and
		// 1, the two newest, survive and the three oldest are dropped.
		int changesToKeep = changes.length - changesToConsolidate;
		
		assert(changesToKeep >= 0) : 
				"Changes to keep < 0: "
						+ changesToKeep
						+ "; versionStampAtConsolidation: "
						+ versionStampAtConsolidation 
						+ "; journal to be purged: " + this.toString()
						+ "; consolidated journal: " + consolidatedJournal.toString() + " @morgan";
		
		// The map object itself is now shared with consolidatedJournal, so later trimVersions or
		// puts on either journal show up in both.
		versionStamps = consolidatedJournal.versionStamps;
		
		ChangeEntry[] temp = new ChangeEntry[changesToKeep];
		System.arraycopy(changes, 0, temp, 0, changesToKeep);
		changes = temp;
	}
	
	final public void trimVersions(int sentIdx) {
		assert MetaExecutor.isExecutorThread();
		
		// Removal iterates over a copy of the keys, so the map is never changed under its own
		// iterator. For keys {3, 5, 8} and sentIdx 5, only 3 is removed.
		HashSet<Integer> versions = new HashSet<Integer>(versionStamps.keySet());
		Iterator<Integer> sI = versions.iterator();
		
		while(sI.hasNext()) {
			int idx = sI.next();
			
			if(idx < sentIdx) {
				versionStamps.remove(idx);
			}
		}
	}
	
	final public int size() {
		return changes.length;
	}
	
	public final ChangeJournal copy() {
		ChangeJournal clone = new ChangeJournal();
		// The array is new but the entry objects are shared, and the map becomes a plain HashMap
		// copy.
		clone.changes = changes.clone();
		clone.versionStamps = new HashMap<Integer, Integer>(versionStamps);
		return clone;
	}
	
	@Override
	final public short getTypeId()
	{
		return 22;
	}
	
	final public int purgeNonItems(ElementKey persistNodeKey) 
	{
		int removed = 0;
		ChangeEntry[] tempChanges = changes;
		for (int i = 0; i < changes.length; i++) 
		{
			ChangeEntry entry = changes[i];
			if (!entry.key.getNode().matchesAnyType(CodeSets.childTypes)) 
			{
				assert(entry.isRemoval) : "Unexpected ChildChange found: " + entry;

				// Each purge removes index i minus removed from the shrinking copy. For [A,B,C,D]
				// with B and D purged, i=1 gives [A,C,D], then i=3 removes index 2, leaving [A,C].
				ChangeEntry[] temp = new ChangeEntry[tempChanges.length - 1];
				System.arraycopy(tempChanges, 0, temp, 0, i - removed);
				System.arraycopy(tempChanges, i - removed + 1, temp, i
						- removed, temp.length - (i - removed));
				tempChanges = temp;

				removed++;

				log.warn("Purged non ITEM_TYPES element from NCA journal: "
						+ entry + "; Containing folder: " + persistNodeKey
						+ ")");
			}
		}
		changes = tempChanges;
		return removed;
	}
	
		
	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder("Size: "
				+ changes.length + "; " + versionStamps.toString() + "; ["); 

		ChangeEntry[] tmp = changes;

		for (ChangeEntry e : tmp) {
			sb.append(e.toString());
			sb.append("]");
		}
		return sb.toString();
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
				case 738943683:
					{
						// Each entry is read as a ChangeKey followed by its removal boolean, in
						// the order writeFields emits them.
						int num = Serializer.readCount(buf);
						changes = new ChangeEntry[num];
						for (int i2 = 0; i2 < num; i2++) {
							ChangeEntry entry = new ChangeEntry(ChangeKey.readFrom(buf),
									Serializer.readBoolean(buf));
							changes[i2] = entry;
							
						}
					}
					break;
				case 1954203944:	
				{
					int num = Serializer.readCount(buf);
					versionStamps = new LinkedHashMap<Integer, Integer>(num);
					
					for (int i2 = 0; i2 < num; i2++) {
						Integer i1_ = Serializer.readInt(buf);
						Integer i2_ = Serializer.readInt(buf);
						versionStamps.put(i1_, i2_);
					}
				}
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
	final public int writeFields(ByteBuffer buf) {
		int fieldCount = super.writeFields(buf);

		byte pos = 0;
		
		int secInitialPosition  = writeLengthPlaceholder(buf);
		if (changes != null) {
			pos++;
			int loc = writeHeaderPlaceholder(buf, 738943683);
			Serializer.writeCount(changes.length, buf);

			for (ChangeEntry entry : changes) {
				entry.key.writeTo(buf);
				Serializer.writeBoolean(entry.isRemoval, buf);
			}
			patchLength(buf, loc);
		}
		
		if (versionStamps != null) {
			pos++;
			int loc = writeHeaderPlaceholder(buf, 1954203944);

			// The counter checks that the entries iterated equal the count already written, since
			// the map may be changed by other threads.
			int sizeStampRemoval = versionStamps.size();
			Serializer.writeCount(sizeStampRemoval, buf);
			
			for (Map.Entry<Integer, Integer> entry : versionStamps.entrySet()) {
				Integer i1 = entry.getKey();
				Integer i2 = entry.getValue();
				Serializer.writeInt(i1, buf);
				Serializer.writeInt(i2, buf);
				sizeStampRemoval--;
			}
			assert(sizeStampRemoval == 0);
			patchLength(buf, loc);
		}
		writeFieldGroup(buf, pos, secInitialPosition, fieldCount);
		return ++fieldCount;
	}
	
	
}
