package collections;

final class EmptyListIterator extends IndexedListIterator<Object> {

	EmptyListIterator() {
		super(0, 0);
	}

	@Override
	protected final Object elementAt(int index) {
		throw new AssertionError("should never be called");
	}
}
