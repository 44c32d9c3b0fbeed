/*
 * Decides which element keys must be locked alongside an element, and offers acquireLocks, which
 * calls lockAll on a folder. For the folder whose owner equals owner it adds the element's user,
 * the last member page of each group role and the folder's DEPENDENCIES, while entry pages yield
 * their previous page. acquireLocks turns ElementException into WrappedCacheException, which
 * CompositeTransaction and ReleaseTransaction catch.
 */
package transaction;

import app.access.CodeSets;
import app.access.ElementKey;
import app.collections.ChainedCollection;
import app.entity.Element;
import app.entity2.EncryptedFolder;
import errors.ElementException;
import errors.WrappedCacheException;
import app.group.EntryPage;
import app.group.GroupElement;
import app.group.Role;
import app.group.BTreeHeader;
import app.lock.rule.TargetCollector;
import app.transaction.LockSet;

import java.util.Collection;
import java.util.Collections;

public final class ResolveDependencies extends TargetCollector {

    private ElementKey owner;

    @Override
    public final Collection<ElementKey> findTargets(Element element, boolean ownTargets) throws ElementException {
        Collection<ElementKey> collection;
        try {
            // lets the InterruptedException handler below compile
            if (false) {
                throw (InterruptedException) null;
            }
            // && binds first: an element proceeds when, without own targets, its owner is not
            // LOCKABLE, or when its owner equals owner; with ownTargets true and another owner the
            // result is null.
            if (!ownTargets && !element.getOwner().matchesType(CodeSets.LOCKABLE) || element.getOwner().equals(owner)) {
                if (element instanceof EncryptedFolder && (!ownTargets || element.getOwner().equals(owner))) {
                    EncryptedFolder folder = (EncryptedFolder) element;
                    ChainedCollection<ElementKey> targets = new ChainedCollection<>();
                    // The user and role pages are added only for the owner's folder when own
                    // targets are asked for.
                    if (ownTargets && folder.getOwner().equals(owner)) {
                        targets.add(element.getUser());
                        // Groups also depend on the elements of their roles.
                        if (folder instanceof GroupElement && ((GroupElement) folder).isInGroup()) {
                            for (Role role : ((GroupElement) folder).getGroupRoles().getRoles()) {
                                BTreeHeader details = role.getStore();
                                // Roles whose member pages have no last page add nothing.
                                if (details.getLastPage() != null) {
                                    targets.add(details.getLastPage());
                                }
                            }
                        }
                    }
                    targets.addAll(collect(element, CodeSets.DEPENDENCIES));
                    collection = targets;
                } else if (element instanceof EntryPage) {
                    ElementKey prevPage = ((EntryPage) element).getPrevPage();
                    // An entry page yields just its previous page, or null when it has none.
                    collection = prevPage == null ? null : Collections.singleton(prevPage);
                } else {
                    collection = collect(element, CodeSets.DEPENDENCIES);
                }
            } else {
                collection = null;
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored and no targets are returned.
            Thread.currentThread().interrupt();
            collection = null;
        }
        return collection;
    }

    public static void acquireLocks(EncryptedFolder folder, LockSet lockSet) throws WrappedCacheException {
        try {
            folder.lockAll(lockSet);
        } catch (ElementException e) {
            throw new WrappedCacheException(e);
        }
    }
}
