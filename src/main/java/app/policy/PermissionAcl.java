/*
 * Walks elements outward from a set of start keys. It queues each entry's members as pending, adds
 * content blocks and child links to a change index, and records each file node's child table as
 * policies under its owner. It locks nothing. A permanent or connection failure on a key that is
 * still pending is logged and dropped. The whole state is written to and read from a byte buffer
 * as counted, id-tagged fields, and legacy requests read back are converted into the index on
 * first access.
 */
package app.policy;

import app.access.ElementKey;
import app.access.ElementMetadata;
import app.lock.EntryList;
import message2.ChangeSet;
import app.codec2.Serializer;
import app.entity.Element;
import app.entity2.BaseEntry;
import app.entity2.ChildLink;
import app.entity2.FileNode;
import app.entity2.PostGroup;
import app.entity2.VersionedEntry;
import errors.ConnectionError;
import errors.ElementException;
import app.lock.rule.LockState;
import app.lock.rule.TargetFinder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import app.serial.reader.BaseMessage;
import store.content.Content;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Collects the names reachable from a set of initial names and keeps track of
 * the ones still pending, the policies per file node and the child links per post group.
 */
public class PermissionAcl extends TargetFinder
{
	private static final Logger LOG = LoggerFactory.getLogger(PermissionAcl.class);
	private EntryList attributes;
	/**
	* Legacy entries; getIndex() converts them into the index.
	*/
	@Deprecated
	private ArrayList<SavedRequest> legacyItems;
	/**
	* Child links collected per post group origin
	*/
	private HashMap<ElementKey, ArrayList<ChildLink>> accessEntries;
	/**
	 * Set by the first initial call, so later initial calls return null.
	 */
	private boolean enabled;
	// keyed by the owner of the file node
	private HashMap<ElementKey, ElementMetadata[]> policiesByName;
	/**
	 * Built by the main constructor. The no-argument constructor leaves it null until readFields
	 * fills it or getIndex converts legacy items.
	 */
	private ChangeSet index;
	private ArrayList<ElementKey> initialNames;
	/**
	 * Keys queued during the walk. handleError drops a failure only for a key still listed here. A
	 * key can appear more than once, and each removal takes out a single occurrence.
	 */
	private ArrayList<ElementKey> pendingNames;
	
	public PermissionAcl(FileNode a_accountRoot, ElementKey[] a_names, ElementMetadata[] policies) {
		enabled=false;
		policiesByName=new HashMap<>();
		// Policies passed in are filed under the account root's owner. A later child table from
		// the same node replaces them.
		if(policies!=null) policiesByName.put(a_accountRoot.getOwner(), policies);
		index = new ChangeSet();
		this.initialNames=new ArrayList<>();
		// The names are copied into a new list, so later changes to the array do not alter the
		// walk's start keys.
		for(ElementKey name:a_names) this.initialNames.add(name);
		this.pendingNames=new ArrayList<>();
	}
	
	public final HashMap<ElementKey, ElementMetadata[]> getPoliciesByName() {
		return policiesByName;
	}
	public final boolean hasAccessEntries() {
		// Lets callers test for links without the getter creating an empty map.
		return accessEntries!=null;
	}
	public final HashMap<ElementKey, ArrayList<ChildLink>> getAccessEntries() {
		if(accessEntries==null) this.accessEntries=new HashMap<>();
		return accessEntries;
	}
	@Override
	public final LockState lockState(Element a_element)
	{
		return LockState.NONE;
	}
	/**
	* Builds the index from the legacy entries when they are present.
	*/
	public final ChangeSet getIndex() {
		// Legacy items come only from readFields. Converting them once and clearing the list keeps
		// them from being written again by writeFields.
		if(legacyItems!=null) {
			assert(index==null);
			index = new ChangeSet(legacyItems);
			legacyItems = null;
		}
		return index;
	}
	@Override
	public final Collection<ElementKey> findTargets(Element a_element, boolean initialElement)
	{
		// The first initial call marks every start key as pending and returns them.
		if(initialElement) {
			if(!enabled) {				
				enabled=true;
				pendingNames.addAll(initialNames);
				return initialNames;	
			} else {
				return null;
			}
		}
		// Elements that are not entries add nothing. Entry members are queued as pending but never
		// returned as targets here.
		if(!(a_element instanceof BaseEntry)) return null;
		for(ElementKey name:((BaseEntry)a_element).getMemberList()) {
			pendingNames.add(name);
		}
		if(!(a_element instanceof FileNode)) {
			// Versioned entries add each content block to the index together with the entry's key
			// pair.
			if(a_element instanceof VersionedEntry) {
				VersionedEntry vInner=(VersionedEntry)a_element;					
				for(Content block:vInner.getBlocks()) {
					getIndex().addContent(block, vInner.getKeyPair());
				}
			}
			return null;
		}
		FileNode node=(FileNode)a_element;
		// Replaces any policies already stored under this owner.
		if(node.getChildTable()!=null) this.policiesByName.put(node.getOwner(), node.getChildTable().getChildren());
		if(a_element instanceof PostGroup) {
			PostGroup group=(PostGroup)a_element;
			// Each link of a post group is kept under the group's origin key, with the list
			// created on first use, and is registered in the index under the same key.
			for(ChildLink link:group.getEntries()) {
				ArrayList<ChildLink> arr=getAccessEntries().get(group.getOriginKey());
				if(arr==null) {
					arr=new ArrayList<>();
					getAccessEntries().put(group.getOriginKey(), arr);
				}
				arr.add(link);
				link.registerIn(getIndex(), group.getOriginKey());
			}
		}
		if(node.isBusinessGroup()) {
			// Only business-group nodes extend the walk: their pending node is both queued and
			// returned.
			pendingNames.add(node.getPendingNode());
			return Collections.singleton(node.getPendingNode());
		}
		return null;
	}
	@Override
	public final void handleError(ElementException e) throws ElementException 
	{
		// Only a permanent or connection failure on a pending key is swallowed. Since that removes
		// the key, a second failure for it is passed on unless the key was queued twice.
		final boolean permanent=e.isPermanent();
		final boolean connectionError=e instanceof ConnectionError;
		if(permanent||connectionError) {					
			if(pendingNames.remove(e.getCacheKey())) {
				LOG.warn("Ignoring "+e.getElement()+" due to "+e);
				// the element was only pending, so its failure is not passed on
				return;
			}
		}				
		super.handleError(e);
	}
	public final ElementKey[] getPendingNames() {
		// Returns a new array, so later walk steps do not change it.
		return pendingNames.toArray(new ElementKey[pendingNames.size()]);
	}

	@Override
	public final short getTypeId() {
		return 98;
	}
	/**
	 * Leaves every field null or false for readFields to fill. A field missing from the buffer
	 * stays unset.
	 */
	public PermissionAcl() {}
/**
	* Reads the object's fields from the buffer
	* @param bb ByteBuffer
	*/
	@Override
	public final int readFields(ByteBuffer bb)
	{
		// Superclass fields come first, then a one-byte field count. Each field starts with what
		// readFieldTag reads and an int id that selects the case. Unknown ids go to addExtraField.
		int size = super.readFields(bb);
		int i;
		int len;
		int xb=bb.get();
		byte b;
		for(b = 0; b < xb;b ++)
		{
			int xc=Serializer.readFieldTag(bb);
			int field=bb.getInt();
			// The position after the id is passed to readExtraField after every field, known or
			// not.
			int mark=bb.position();
			switch(field)
			{
				case -2081241517:
					len = Serializer.readCount(bb);
					// Legacy requests are kept as read. getIndex turns them into the index later.
					this.legacyItems = new ArrayList<SavedRequest>(len);
					for(i = 0;i < len;i ++)
					{
						SavedRequest sr = SavedRequest.read(bb);
						this.legacyItems.add(sr);
					}
					break;
				case 1090072282:
					this.index = (ChangeSet)BaseMessage.deserialize(bb);
					break;
				case -214276271:
					len = Serializer.readCount(bb);
					this.initialNames = new ArrayList<ElementKey>(len);
					for(i = 0;i < len;i ++)
					{
						ElementKey key = ElementKey.read(bb);
						this.initialNames.add(key);
					}
					break;
				case -358574491:
					len = Serializer.readCount(bb);
					this.pendingNames = new ArrayList<ElementKey>(len);
					for(i = 0;i < len;i ++)
					{
						ElementKey key = ElementKey.read(bb);
						this.pendingNames.add(key);
					}
					break;
				case 1247898049:
					len = Serializer.readCount(bb);
					// Each access entry is an origin key followed by a counted list of child
					// links.
					this.accessEntries = new HashMap<>(len);
					for(i = 0;i < len;i ++)
					{
						ElementKey key = ElementKey.read(bb);
						int length2 = Serializer.readCount(bb);
						ArrayList<ChildLink> hs2=new ArrayList<>(length2);
						for(int i2=0;i2<length2;i2++) hs2.add(ChildLink.read(bb));							
						this.accessEntries.put(key, hs2);
					}
					break;
				case -403930311:
					len = Serializer.readCount(bb);
					// Each policy entry is a key followed by a counted array of metadata.
					this.policiesByName = new HashMap<ElementKey, ElementMetadata[]>(len);
					for(i = 0;i < len;i ++)
					{
						ElementKey key = ElementKey.read(bb);
						int length2 = Serializer.readCount(bb);
						ElementMetadata[] meta=new ElementMetadata[length2];
						for(int i2=0;i2<length2;i2++) {
							meta[i2] = ElementMetadata.readFrom(bb);
						}			
						this.policiesByName.put(key, meta);
					}
					break;
				case -2087090290:
					this.enabled = Serializer.readBoolean(bb);
					break;
				case -408302883:
					this.attributes = (EntryList)BaseMessage.deserialize(bb);
					break;
				default:
					addExtraField(bb, xc, field, 		size);
					break;
			}
			readExtraField(bb, mark, xc, 		field);
		}
		// Both readFields and writeFields add one to the superclass's result.
		size ++;
		
		return size;
	}

	/**
	* Writes the object's fields to the buffer
	* @param bb ByteBuffer
	*/
	@Override
	public final int writeFields(ByteBuffer bb)
	{
		int size = super.writeFields(bb);
		int mark;
		byte b = 0;
		// writeFieldGroup later fills this placeholder with the count b, so b must grow by one
		// exactly when a field header is written.
		int m = writeLengthPlaceholder(bb);
		if(legacyItems!=null)
		{
			b ++;
			// The header is a placeholder that patchLength fills with the field's length once its
			// value is written.
			mark = writeHeaderPlaceholder(bb, -2081241517);
			int len = legacyItems.size();
			Serializer.writeCount(len, bb);
			for(SavedRequest sr:legacyItems) {
				sr.write(bb);
				len--;
			}
			// The countdown checks that the count written up front matches the elements actually
			// written.
			assert(len==0);
			patchLength(bb, mark);
		}
		if(pendingNames!=null)
		{
			b ++;
			mark = writeHeaderPlaceholder(bb, -358574491);
			int len = pendingNames.size();
			Serializer.writeCount(len, bb);
			for(ElementKey name:pendingNames) {
				name.write(bb);
				len--;
			}
			assert(len==0);
			patchLength(bb, mark);
		}
		b ++;
		// enabled is written unconditionally. The other fields are written only when non-null.
		mark = writeHeaderPlaceholder(bb, -2087090290);
		Serializer.writeBoolean(this.enabled, bb);
		patchLength(bb, mark);
		if(initialNames!=null)
		{
			b ++;
			mark = writeHeaderPlaceholder(bb, -214276271);
			int len = initialNames.size();
			Serializer.writeCount(len, bb);
			for(ElementKey name:initialNames) {
				name.write(bb);
				len--;
			}
			assert(len==0);
			patchLength(bb, mark);
		}
		if(accessEntries!=null) {
			b ++;
			mark = writeHeaderPlaceholder(bb, 1247898049);
			int len1 = this.accessEntries.size();
			Serializer.writeCount(len1, bb);
			for(Map.Entry<ElementKey, ArrayList<ChildLink>> e2:accessEntries.entrySet()) {
				ElementKey key = e2.getKey();
				ArrayList<ChildLink> value = e2.getValue();
				key.write(bb);
				int len2 = value.size();
				Serializer.writeCount(len2, bb);
				for(ChildLink v : value) 
				{
					v.write(bb);
					len2--;
				}
				assert(len2==0);
				len1--;
			}
			// Both the outer count and each list's count are checked against what was written.
			assert(len1==0);
			patchLength(bb, mark);
		}
		if(index!=null)
		{
			b ++;
			mark = writeHeaderPlaceholder(bb, 1090072282);
			index.toBytes(bb);
			patchLength(bb, mark);
		}
		if(policiesByName!=null) {
			b ++;
			mark = writeHeaderPlaceholder(bb, -403930311);
			int len1 = this.policiesByName.size();
			Serializer.writeCount(len1, bb);
			for(Map.Entry<ElementKey, ElementMetadata[]> e2:policiesByName.entrySet()) {
				ElementKey key = e2.getKey();
				ElementMetadata[] value = e2.getValue();
				key.write(bb);
				// Each metadata array writes its own length before its elements.
				Serializer.writeCount(value.length, bb);
				for(ElementMetadata v : value)
				{
					v.write(bb);
				}
				len1--;
			}
			assert(len1==0);
			patchLength(bb, mark);
		}
		if(this.attributes!=null)
		{
			b ++;
			mark = writeHeaderPlaceholder(bb, -408302883);
			this.attributes.toBytes(bb);
			patchLength(bb, mark);
		}
		writeFieldGroup(bb, b, m, 		size);
		size ++;
		return size;
	}
}
