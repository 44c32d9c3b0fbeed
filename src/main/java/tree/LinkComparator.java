/*
 * Orders ChildLinks by their nodes' permissions names, so each link must already have a decoded
 * node.
 */
package tree;

import java.util.Comparator;

final class LinkComparator implements Comparator
{
	public final int compare(Object a, Object b)
	{
		ChildLink childA = (ChildLink)a;
		ChildLink childB = (ChildLink)b;
		return childA.getNode().getPermissions().compareKeys(childB.getNode().getPermissions());
	}
}
