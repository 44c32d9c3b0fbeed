package app.transaction3;

import app.access.ElementKey;
import app.entity.Element;
import app.lock.rule.TargetFinder;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Stage that records the key of every element it is shown and asks for no further targets. The
 * recorded keys are the transaction's dependency keys.
 */
public class SearchQuery extends TargetFinder {

	public final ArrayList<ElementKey> keys = new ArrayList<ElementKey>();

	@Override
	public Collection<ElementKey> findTargets(Element sender, boolean initial) {
		keys.add(sender.getElementKey());
		return null;
	}
}
