package app.policy;

import app.access.ElementKey;
import app.entity.Element;
import errors.ElementException;
import app.lock.rule.TargetFinder;

import java.util.Collection;
import java.util.Collections;

/**
 * Filters to entry point file and ends processing immediately.
 *
 */
public class OnceSource extends TargetFinder {
	private boolean started;
	private boolean targetSeen;
	private ElementKey override;
	protected ElementKey item;
	
	public OnceSource(ElementKey sourceItem) {
		// With no replacement, pickTarget always returns the current target.
		this(null, sourceItem);
	}

	public OnceSource(ElementKey replacement, ElementKey sourceItem) {
		override = replacement;
		item = sourceItem;
		started = false;
		targetSeen = false;
	}

	/**
	 * Returns the source item on the first call only.
	 */
	@Override
	public final Collection<ElementKey> findTargets(Element sourceHolder, boolean immediateTarget) {
		Collection<ElementKey> childKeys = null;
		// The first call returns the source item whatever the holder is. Every later call returns
		// null.
		if (!started) {
			childKeys = Collections.singletonList(item);
			started = true;
		} else if (!targetSeen && sourceHolder.getOwner().equals(item))
			targetSeen = true;
		return childKeys;				
	}
	
	/**
	 * Ignores all errors.
	 */
	@Override
	public void handleError(ElementException e) throws ElementException {
	}
	
	/**
	 * Returns the replacement if one was given, else the current target.
	 */
	@Override
	public final ElementKey pickTarget(ElementKey currentTarget, ElementKey entryTarget) {
		return override != null ? override : currentTarget;
	}

}
