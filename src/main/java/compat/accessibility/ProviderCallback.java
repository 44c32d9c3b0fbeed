package compat.accessibility;

import java.util.List;

/**
 * Callback used by {@link NodeProviderAdapter}.
 */
interface ProviderCallback {

    /**
     * @return whether the action was performed
     */
    boolean performAction();

    /**
     * @return the wrapped node objects
     */
    List<Object> findNodesByText();

    /**
     * @return the node object, or <code>null</code>
     */ 
    Object createNodeInfo();
    
    
}
