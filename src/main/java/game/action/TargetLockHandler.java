package game.action;

import lombok.SneakyThrows;
import errors.ConnectionError;

import app.access.ElementKey;
import app.crypto.EncryptedPayload;
import app.crypto.PrivateKey;
import errors.ElementException;
import app.entity.Element;
import app.entity2.EncryptedFolder;
import app.lock.rule.LockState;
import app.lock.rule.TargetFinder;
import app.protocol.CryptoException;
import security.clearance.FriendCategory;
import security.clearance.FriendEntry;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Finds the folder's existing encrypted payload and recovers its private key from a category entry
 * of the folder's owner.
 */
final class TargetLockHandler extends TargetFinder {

	final LockTargetAction owner;
	private final EncryptedFolder entity;
	private EncryptedFolder target;
	private EncryptedPayload signingKey;

	TargetLockHandler(LockTargetAction transaction, EncryptedFolder folder) {
		owner = transaction;
		entity = folder;
	}

	@Override
	@SneakyThrows(ConnectionError.class)
	public final Collection findTargets(Element el, boolean actionRequired) {
		// Only an element with the same owner as the folder is taken; an empty list is returned
		// when it has a payload, null otherwise.
		if (el.getOwner().equals(entity.getOwner())) {
			target = (EncryptedFolder) el;
			signingKey = target.getStorageStrict().getSigningKey();
			if (null != signingKey)
				return new ArrayList<ElementKey>();
		}
		return null;
	}

	@Override
	public final void handleError(ElementException e) {
		// Kept on the action; applyTransition throws it only if no folder key was recovered and storage
		// is still encrypted.
		owner.conflictError = e;
	}

	@Override
	public final LockState lockState(Element el) {
		return tryLock(el) ? LockState.TARGET : LockState.LOCK;
	}

	/**
	 * Needs signingKey set by findTargets. Returns true only when the key check throws
	 * CryptoException; on success the key is stored on the action.
	 */
	private boolean tryLock(Element el) {
		try {
			if (el instanceof FriendCategory) {
				FriendEntry first = ((FriendCategory) el).keyFor(entity.getOwner());
				if (first != null) {
					PrivateKey folderKey = first.getPrivateKey();
					signingKey.checkVersion(folderKey);
					owner.folderKey = folderKey;
				}
			}
			return false;
		} catch (CryptoException e) {
			return true;
		}
	}

}
