/*
 * Lock stage for NameResolveTransaction. Once the element is locked, it is cast to
 * JournaledChildren and its sorted child keys become the targets. Before locking it returns null.
 */
package app.transaction3;

import app.access.ElementKey;
import app.entity.Element;
import app.journal.JournaledChildren;
import app.lock.rule.TargetFinder;

import java.util.Collection;

final class ItemCollector extends TargetFinder {
    
    final NameResolveTransaction transaction;
    
    ItemCollector(NameResolveTransaction author) {
        
        this.transaction = author;
    }



    @Override
    public final Collection<ElementKey> findTargets(Element element, boolean locked) {
        
        if (locked) {
            
            return ((JournaledChildren)element).getSortedChildKeys();
        }
        
        return null;
    }  
}
