/*
 * Supplies the child keys a MigrateNamedChildren run needs. On the initial call for the parent's
 * entry it aborts for business groups. Otherwise it reads the codeSetE children from the link
 * store, keeps them in names for applyTransition and returns them as targets. Every other call
 * returns null.
 */
package app.transaction3;

import app.access.CodeSets;
import app.access.ElementKey;
import app.entity.Element;
import app.entity2.FileNode;
import app.fault.AbortException;
import app.lock.rule.TargetFinder;

import java.util.Collection;
import java.util.List;

final class ChildNameCollector extends TargetFinder {
	final MigrateNamedChildren owner;
	List<ElementKey> names;
	private final ElementKey parentName;

	public ChildNameCollector(MigrateNamedChildren owner, ElementKey parentName) {
		this.owner = owner;
		this.parentName = parentName;
	}

	@Override
	public final Collection<ElementKey> findTargets(Element element, boolean initial) throws AbortException {
		if (initial && element.getOwner().equals(parentName)) {
			FileNode node = (FileNode) element;
			if (node.isBusinessGroup()) {
				throw new AbortException();
			}
			names = node.getLinkStore().childListWithFilter(node, true, CodeSets.codeSetE);
			return names;
		}
		return null;
	}
}
