package compat.accessibility;

import android.os.Build;

import java.util.List;

/**
 * Wraps a node provider object created by a version-specific delegate.
 */
public final class NodeProviderCompat {

    private static NodeProviderDelegate delegate;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            delegate = new NodeProviderApi16();
        } else {
            delegate = new NodeProviderLegacy();
        }
    }

    private final Object provider;

    public NodeProviderCompat() {
        // Passes this to the delegate, so the delegate sees a partly constructed object.
        provider = delegate.createProvider(this);
    }

    public NodeProviderCompat(Object nodeProvider) {
        provider = nodeProvider;
    }

    /**
     * @return always <code>false</code>
     */
    public static boolean performAction() {
        // These static defaults return constants. Callers get false, null and null.
        return false;
    }

    /**
     * @return always <code>null</code>
     */
    public static List<NodeInfoWrapper> getChildren() {
        return null;
    }
    
    /**
     * @return always <code>null</code>
     */
    public static NodeInfoWrapper createNodeInfo() {
        return null;
    }

    /**
     * The wrapped object.
     */
    public final Object getProvider() {
        return provider;
    }
}
