/*
 * Merges the item keys of a folder's list record into an existing list record, or returns the
 * folder's own record when there is no existing one.
 */
package app.policy;

import app.access.ElementKey;
import app.activity.ListRecord;
import app.entity2.EncryptedFolder;
import errors.ElementException;
import errors.EmptyRequestException;
import app.meta.api.MetaProvider;

import java.util.ArrayList;

public final class ChildListMerger {
	/**
	 * The folder's items come first and the existing items follow, and duplicates are kept. If the
	 * folder fails to load, the existing record is returned unchanged, which can be null.
	 */
	public static ListRecord mergeResults(ListRecord existing, EncryptedFolder folder) {
		try {
			if (existing == null) {
				existing = (ListRecord) folder.getRecord((MetaProvider) null);
			} else {
				ArrayList<ElementKey> keys = ((ListRecord) folder.getRecord((MetaProvider) null)).getItems();
				keys.addAll(existing.getItems());
				existing = new ListRecord(existing.getOwner(), keys);
			}
		} catch (ElementException ignored) {
			// a folder that cannot be loaded leaves the list as it is
		} catch (EmptyRequestException ignored) {
		}
		return existing;
	}
}
