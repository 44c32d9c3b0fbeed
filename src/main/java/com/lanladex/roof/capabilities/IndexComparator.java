/*
 * Orders reflected methods by their Index annotation value, ascending.
 */
package com.lanladex.roof.capabilities;

import com.lanladex.roof.rpc.Index;

import java.lang.reflect.Method;
import java.util.Comparator;

final class IndexComparator implements Comparator {
	final AbstractInterface iface;

	IndexComparator(AbstractInterface i) {
		iface = i;
	}

	@Override
	public final int compare(final Object obj1, final Object obj2) {
		final Method m1 = (Method) obj1;
		final Method m2 = (Method) obj2;
		final int index1 = m1.getAnnotation(Index.class).value();
		final int index2 = m2.getAnnotation(Index.class).value();
		// Index 12 against 15 gives -3, so 12 sorts first; a method without the annotation fails
		// with a NullPointerException.
		return index1 - index2;
	}
}
