/*
 * Builds a mapping from member keys to recovered substitute keys while walking a group's role
 * store, then writes those substitutions into locked leaves. An immediate visit to a GroupElement
 * whose store under rootItem has a single node derives the engine from the group state and resets
 * both maps. Later non-immediate visits to EntryPages decode each entry with that engine and fill
 * substitutions and its reverse, replacementsByTarget. Permanent type-11 failures undo the
 * matching entries and queue them in restored. applySubstitutions and restoreItems then work
 * against a LockSet and rely on that first immediate visit.
 */
package app.policy;

import app.access.ElementKey;
import app.access.KeyPair;
import app.entity.Element;
import app.entity2.SecureElement;
import errors.ConnectionError;
import errors.ElementException;
import app.group.AuthKey;
import app.group.BTreeHeader;
import app.group.EntryPage;
import app.group.GroupElement;
import app.group.Role;
import app.group.ValueLeaf;
import app.lock.rule.LockState;
import app.lock.rule.TargetFinder;
import app.protocol.CryptoException;
import app.security.SymmetricKey;
import app.transaction.LockSet;
import protocol.BaseRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import lombok.SneakyThrows;

public class MappedSubstitution extends TargetFinder {
	/**
	 * Maps each target item to its substituted record.
	 */
	public HashMap<ElementKey, ElementKey> substitutions;
	/**
	 * Reverse of substitutions: each recovered key maps to every member key that pointed at it, so
	 * one failure can undo all of them.
	 */
	private HashMap<ElementKey, ArrayList<ElementKey>> replacementsByTarget;
	/**
	 * Member keys whose substitute failed permanently; restoreItems removes them from the last
	 * page.
	 */
	private final ArrayList<ElementKey> restored;
	/**
	 * Keys that are neither substituted nor locked.
	 */
	private final Collection<ElementKey> excluded;
	private final ElementKey rootItem;
	/**
	 * Derived from the group state on the immediate visit and used to recover member ids from
	 * entries.
	 */
	private SymmetricKey engine;

	public MappedSubstitution(ElementKey rootItem, Collection<ElementKey> excluded) {
		this.rootItem = rootItem;
		this.excluded = excluded;
		restored = new ArrayList<>();
	}
	
	@Override
	public final Collection<ElementKey> findTargets(Element sourceHolder, boolean immediateTarget) throws ConnectionError {
		Collection<ElementKey> includedItems = null;
		
		if (immediateTarget && sourceHolder instanceof GroupElement) {
			GroupElement group = (GroupElement)sourceHolder;
			BTreeHeader header = group.getRole(rootItem).getStore();
			assert(header.getLastPage() != null);
			// When hasSingleNode is false, no targets are returned and the maps are not reset.
			if (header.hasSingleNode())
				try {
					engine = header.applyTransform(group.fetchState());
					substitutions = new HashMap<ElementKey, ElementKey>();
					replacementsByTarget = new HashMap<ElementKey, ArrayList<ElementKey>>();
					// Only the last page is visited next.
					includedItems = Collections.singleton(header.getLastPage());
				} catch (CryptoException e) {
					// Crypto failures are rethrown unchecked because the signature only declares
					// ConnectionError.
					throw new BaseRuntimeException(e);
				}
		} else if (!immediateTarget) {
			// On later visits, entry pages are decoded; any other holder whose owner is a
			// recovered key expands to the member keys mapped to it, and everything else yields
			// null.
			if (sourceHolder instanceof EntryPage) {
				try {
					assert(substitutions != null);
					ArrayList<ElementKey> targets = new ArrayList<ElementKey>();
					for (AuthKey entry: ((EntryPage)sourceHolder).getEntries()) {
						ElementKey target = entry.getMemberId();
						ElementKey pr = entry.recoverMemberId(engine);
						// Each entry gives member key target and recovered key pr, e.g. entries
						// A→P and B→P give substitutions {A:P, B:P} and replacementsByTarget
						// {P:[A, B]}, and P is returned twice.
						substitutions.put(target, pr);
						ArrayList<ElementKey> replacements = replacementsByTarget.get(pr);
						if (replacements == null) {
							replacements = new ArrayList<ElementKey>();
							replacementsByTarget.put(pr, replacements);
						}
						replacements.add(target);
						targets.add(pr);
					}
					includedItems = targets;
				} catch (CryptoException e) {
					throw new BaseRuntimeException(e);
				}
			} else if (replacementsByTarget.containsKey(sourceHolder.getOwner()))
				includedItems = replacementsByTarget.get(sourceHolder.getOwner());
		}
		return includedItems;
	}

	@Override
	public final void handleError(ElementException e) throws ElementException {
		// Only permanent failures of type-11 keys are absorbed, and only once the maps exist;
		// everything else is rethrown.
		if (e.isPermanent() && e.getCacheKey().getTypeCode() == 11 && replacementsByTarget != null) {
			ArrayList<ElementKey> replacements = replacementsByTarget.remove(e.getCacheKey());
			if (replacements != null)
				for (ElementKey myKey: replacements) {
					// Each member that pointed at the failed key loses its substitution and is
					// queued for removal from the last page.
					ElementKey reallocated = substitutions.remove(myKey);
					assert(reallocated != null && reallocated.equals(e.getCacheKey()));
					restored.add(myKey);
				}
		} else
			throw e;
	}

	@Override
	public final ElementKey pickTarget(ElementKey fromFolder, ElementKey secondSubstitution) {
		// A type-11 second candidate wins over the folder key.
		return secondSubstitution.matchesType((byte) 11) ? secondSubstitution : fromFolder;
	}
	
	@Override
	public final LockState lockState(Element holder) {
		// Secure elements and excluded owners stay unlocked; every other holder is a target.
		return holder instanceof SecureElement || excluded.contains(holder.getOwner()) ? LockState.NONE: LockState.TARGET;
	}
	
	/**
	 * True if the rule has enough information to create substitutions.
	 */
	public final boolean hasSubstitutions() {
		return substitutions != null;
	}
	
	@SneakyThrows(ElementException.class)
	public final void applySubstitutions(GroupElement group, LockSet locks) {
		// Requires the maps built by findTargets.
		assert(hasSubstitutions());
		Role groupRoot = group.getRole(rootItem);
		for (Map.Entry<ElementKey, ElementKey> mapping: substitutions.entrySet())
			if (!excluded.contains(mapping.getKey())) {
				KeyPair target = new KeyPair(group.getOwner(), mapping.getKey());
				ValueLeaf leaf = (ValueLeaf)locks.getMeta(target);
				SecureElement substitution = (SecureElement) group.getCache().getMeta(
						new KeyPair(mapping.getValue(), mapping.getValue()));
				assert(leaf.getNextNode().equals(groupRoot.getOwner()));
				leaf.initialize(substitution, groupRoot, leaf.getParentKey());
			}
	}
	
	public final void copyRestored(ArrayList<ElementKey> restored) {
		// The parameter shadows the field; this rule's restored keys are appended to the caller's
		// list.
		restored.addAll(this.restored);
	}
	
	@SneakyThrows(ElementException.class)
	public final void restoreItems(LockSet locks, GroupElement group) {
		// Does nothing without restored keys; otherwise each one is removed from the locked last
		// page of the role store.
		if (!restored.isEmpty()) {
			BTreeHeader header = group.getRole(rootItem).getStore();
			EntryPage lastPage = (EntryPage) locks.getMeta(new KeyPair(group.getOwner(), header.getLastPage()));
			for (ElementKey item: restored)
				lastPage.removeEntry(header, item);
		}
	}
	
	public final ElementKey getRootItem() {
		return rootItem;
	}
}
