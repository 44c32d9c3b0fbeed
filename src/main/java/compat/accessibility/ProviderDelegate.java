/*
 * Implements ProviderCallback by calling NodeProviderCompat and unwrapping each NodeInfoWrapper to
 * the raw node object that NodeProviderAdapter hands to the platform.
 */
package compat.accessibility;

import java.util.ArrayList;
import java.util.List;

/**
 * @see ProviderCallback
 */
final class ProviderDelegate implements ProviderCallback {

    final NodeProviderApi16 wrapper;
    final NodeProviderCompat compat;

    ProviderDelegate(NodeProviderApi16 decorator, NodeProviderCompat compat) {
        this.wrapper = decorator;
        this.compat = compat;
    }

    @Override
    public boolean performAction() {
        if (compat.performAction()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public Object createNodeInfo() {
        // A null wrapper maps to null instead of being unwrapped.
        NodeInfoWrapper wrapped = compat.createNodeInfo();
        if (wrapped == null) {
            return null;
        } else {
            return wrapped.getWrapped();
        }
    }

    @Override
    public List<Object> findNodesByText() {

        List<NodeInfoWrapper> children = compat.getChildren();
        List<Object> result = new ArrayList<Object>();
        
        // No children yields an empty, modifiable list, never null.
        if (children == null) {
            return result;
        }
        
        // The result keeps the order of children, and the size is read once before the loop.
        for (int i = 0, n = children.size(); i < n; i++) {
            
            NodeInfoWrapper wrapped = children.get(i);
            Object info = wrapped.getWrapped();
            
            result.add(info);            
        }
        
        return result;
    }
    
    
}
