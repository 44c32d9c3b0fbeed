/*
 * A lock stage for RemoveLockTransaction that passes one owner and element key to its OnceSource
 * base but reports LockState.NONE for every element.
 */
package transaction;

import app.access.ElementKey;
import app.entity.Element;
import app.lock.rule.LockState;
import app.policy.OnceSource;

final class NoLockRequirement extends OnceSource {

    final RemoveLockTransaction owner;

    NoLockRequirement(RemoveLockTransaction transaction, ElementKey ownerKey, ElementKey elementKey) {
        super(ownerKey, elementKey);
        owner = transaction;
    }

    @Override
    public final LockState lockState(Element element) {
        return LockState.NONE;
    }
}
