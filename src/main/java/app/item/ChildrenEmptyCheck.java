/*
 * Condition that holds once the owner's child provider reports its child list complete.
 */
package app.item;

import sys.Condition2;

final class ChildrenEmptyCheck implements Condition2 {
	final ParentItem owner;

	ChildrenEmptyCheck(ParentItem p_owner) {
		owner = p_owner;
	}

	@Override
	public final boolean test() {
		return owner.getListener().isComplete();
	}
}
