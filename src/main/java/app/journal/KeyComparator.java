/*
 * Compares ChangeKey objects and bare Long versions by version alone, which lets
 * Arrays.binarySearch look up a long version in a ChangeKey array.
 */
package app.journal;

import java.util.Comparator;

final class KeyComparator implements Comparator {
	
	final SortedChangeIndex index;
	
	KeyComparator(SortedChangeIndex index) {
		this.index = index;
	}
	
	@Override
	final public int compare(Object o1, Object o2) {
		Long r1 = (o1 instanceof ChangeKey) ? ((ChangeKey)o1).getVersion() : (Long)o1;
		Long r2 = (o2 instanceof ChangeKey) ? ((ChangeKey)o2).getVersion() : (Long)o2;
		return r1.compareTo(r2);
	}
	
}
