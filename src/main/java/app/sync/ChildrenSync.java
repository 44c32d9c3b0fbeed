/*
 * Syncs an encrypted folder's children without rekeying the folder itself. Unlike
 * SyncOperation.executeExcept, it neither loads the owner nor calls rekeyMeta. execute skips
 * children owned by the node's pending node. Each other child that is neither frozen nor an owned
 * folder is unlocked with the context's own key. Then every child that is not skipped is pointed
 * at context as its parent.
 */
package app.sync;

import app.access.CodeSets;
import app.access.ElementKey;
import app.access.KeyPair;
import app.entity.Element;
import app.entity2.EncryptedFolder;
import app.entity2.FileNode;
import errors.ElementException;
import errors.WrappedCacheException;
import app.melvenex.MelveNex;
import app.meta.api.MetaProvider;
import app.serial.reader.SerializationException;

@Deprecated
public class ChildrenSync extends SyncOperation {
	public ChildrenSync(EncryptedFolder element, MelveNex basis) {
		super(element, basis);
	}
	@Override public final void execute(MetaProvider meta) throws WrappedCacheException, ElementException {
		executeExcept(meta, ((FileNode) meta.getMeta(new KeyPair(node.getUser(), node.getNodeKey()))).getPendingNode());
	}

	@Override protected final void executeExcept(MetaProvider meta, ElementKey except) throws WrappedCacheException, ElementException {
		node.setDirty();
		for(Element e : node.loadChildren(meta, CodeSets.codeSetA)) {
			EncryptedFolder folder = (EncryptedFolder) e;
			// With except null, no child is skipped.
			if(except != null && folder.getOwner().equals(except))
				continue;
			if(!folder.isFrozen() && !folder.isOwnedFolder()) {
				try {
					folder.getStorageStrict().unlockWithParentKey(folder, context.getOwnKey());
				} catch (SerializationException ex) {
					// The assert after the unlock expects it to freeze the folder.
					throw new WrappedCacheException(ex);
				}
				assert folder.isFrozen();
			}
			folder.getStorageStrict().setParent(folder.getKey(), context);
		}
	}
}
