/*
 * Visitor used by recountChildren: slot 0 of the shared pair counts every visited change, slot 1
 * counts only those without the deleted mark.
 */
package app.journal;

final class ChildCounter implements ChildVisitor {

	final JournaledChildren owner;
	private final int[] childrenPair;

	ChildCounter(JournaledChildren owner_, int[] childrenPair_) { owner = owner_; childrenPair = childrenPair_; }

	@Override
	public final void accept(ChangeKey ce) {
		childrenPair[0]++;
		if (!ce.isChildrenArray()) childrenPair[1]++;
	}

}
