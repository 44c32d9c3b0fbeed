/*
 * Extends a link transaction on a favorites folder so the favorites parent also counts and
 * announces the new links. After the inherited transition, the parent is locked and each metadata
 * entry in linkSet is added to its favorite counts. After the inherited unlock, a FAVORITE event
 * is published for each entry. An extra ChildCollector stage follows the inherited stages.
 */
package app.transaction3;

import app.access.ElementEvent;
import app.access.ElementKey;
import app.access.ElementMetadata;
import app.access.KeyPair;
import codec.ServerClock;
import app.codec2.Serializer;
import app.entity.Element;
import app.entity2.Favorites;
import errors.ElementException;
import app.fault.FacadeBaseException;
import app.lock.rule.TargetFinder;
import events2.EventSink;
import app.transaction.LockSet;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Same as LinkTransaction except that it fixes up favorites.
 */
public class FavoriteChildrenTransaction extends LinkTransaction {
	ElementKey parentKey;
	
	/**
	 * Wraps the private constructor. An ElementException trips the assertion, and with assertions
	 * disabled the method returns null.
	 */
	public static FavoriteChildrenTransaction create(Favorites parent, Favorites leaf, ArrayList<ElementKey> leafKeys, ArrayList<ElementMetadata> leafProps) {
		try {
			return new FavoriteChildrenTransaction(parent, leaf, leafKeys, leafProps);
		} catch (ElementException e) {
			assert false;
			return null;
		}
	}
	

	private FavoriteChildrenTransaction(Favorites parent, Favorites leaf, ArrayList<ElementKey> leafKeys, ArrayList<ElementMetadata> leafProps) throws ElementException {
		// Null key or metadata lists become empty arrays before they reach LinkTransaction.
		super(leaf,
				leafKeys==null?new ElementKey[]{}:leafKeys.toArray(new ElementKey[leafKeys.size()]),
				leafProps==null?new ElementMetadata[]{}:leafProps.toArray(new ElementMetadata[leafProps.size()]));
		this.parentKey = parent.getOwner();
	}

	@Override
	public final void addStages(ArrayList<TargetFinder> stages) {
		super.addStages(stages);
		stages.add(new ChildCollector(this));
	}

	@Override
	protected final void applyTransition(LockSet lockSet) throws ElementException, FacadeBaseException {
		super.applyTransition(lockSet);
		// The parent favorites is locked under this transaction's key paired with parentKey.
		Favorites root = (Favorites) lockSet.addElement(new KeyPair(key, parentKey));

		for (ElementMetadata[] adds: linkSet.getPoliciesByName().values()) {
			for (ElementMetadata add: adds) {
				// Each newly linked item is counted in the parent's favorite counter.
				root.getFavoriteCounts().addFavorite(add.getIdentityKey());
			}
		}

		// Marks the parent as changed by this transaction's root.
		root.setOwner(getLoginName(), rootId, ServerClock.currentTime());
	}

	@Override
	protected final void unlockAll(Element[] entries, Element[] standAlones, EventSink eventSink) {
		super.unlockAll(entries, standAlones, eventSink);
		// Events go out only after the inherited unlock, once per metadata entry in linkSet.
		for (ElementMetadata[] adds: linkSet.getPoliciesByName().values()) {
			for (ElementMetadata add: adds) {
				eventSink.publishById(add.getKeyPair(), ElementEvent.FAVORITE);
			}
		}
	}

	@Override
	public final short getTypeId() {
		return 196;
	}

	public FavoriteChildrenTransaction() {}

	/**
	 * This class has no fields of its own. Every stored field is handed to addExtraField, and
	 * writeFields emits an empty group.
	 */
	@Override
	public final int readFields(ByteBuffer buffer) {
		int level = super.readFields(buffer);
		byte fieldCount = buffer.get();
		for (int i = 0; i < fieldCount; i++) {
			int size = Serializer.readSize(buffer);
			int fieldId = buffer.getInt();
			int position = buffer.position();
			addExtraField(buffer, size, fieldId, level);
			readExtraField(buffer, position, size, fieldId);
		}
		return level + 1;
	}

	@Override
	public final int writeFields(ByteBuffer buffer) {
		int level = super.writeFields(buffer);
		writeFieldGroup(buffer, (byte) 0, writeLengthPlaceholder(buffer), level);
		return level + 1;
	}

}
