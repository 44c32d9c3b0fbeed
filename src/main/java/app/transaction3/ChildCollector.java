/*
 * Lock stage for a FavoriteChildrenTransaction. After locking it returns a single target, the
 * transaction's parent key, and before locking it returns null. Every element it sees is treated
 * as a lock target.
 */
package app.transaction3;

import app.entity.Element;
import app.lock.rule.LockState;
import app.lock.rule.TargetFinder;

import java.util.ArrayList;
import java.util.Collection;

final class ChildCollector extends TargetFinder {
    
    final FavoriteChildrenTransaction transaction;
    
    ChildCollector(FavoriteChildrenTransaction author) {
        
        this.transaction = author;
    }



    @Override
    public final Collection findTargets(Element element, boolean locked) {
        
        ArrayList s = null;
        
        if (locked) {
            
            s = new ArrayList();
            s.add(transaction.parentKey);
        }
        
        return s;
    }  
    
    
    
    @Override
    public final LockState lockState(final Element element) {
        
        return LockState.TARGET;
    }
}
