/*
 * Orders ElementMetadata by compareKeys on their permissions names; FolderNode uses it to keep its
 * direct children sorted.
 */
package tree;

import app.access.ElementMetadata;
import java.util.Comparator;

final class KeyComparator implements Comparator
{
	public final int compare(Object a, Object b)
	{
		ElementMetadata childA = (ElementMetadata)a;
		ElementMetadata childB = (ElementMetadata)b;
		return childA.getPermissions().compareKeys(childB.getPermissions());
	}
}
