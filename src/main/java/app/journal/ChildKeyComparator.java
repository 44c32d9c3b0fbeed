/*
 * Lets findSortedChild binary-search the sorted VersionedRef array with a plain Long time as the
 * search key, because both sides reduce to a Long before comparing; any other argument type throws
 * ClassCastException.
 */
package app.journal;

import java.util.Comparator;

/** Compares VersionedRefs and Long times by their version */
final class ChildKeyComparator implements Comparator {


	final JournaledChildren owner;
	ChildKeyComparator(JournaledChildren owner_) { owner = owner_; }
	@Override
	public final int compare(Object o1, Object o2) {
		final Long time1 = o1 instanceof VersionedRef ? Long.valueOf(((VersionedRef)o1).getVersion()) : (Long)o1;
		final Long time2 = o2 instanceof VersionedRef ? Long.valueOf(((VersionedRef)o2).getVersion()) : (Long)o2;
		return time1.compareTo(time2);
	}

}
