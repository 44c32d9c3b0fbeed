/*
 * Platform provider that hands each accessibility query to a ProviderCallback, ignoring the view
 * id, text and arguments it receives.
 */
package compat.accessibility;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import java.util.List;

/**
 * Forwards {@link AccessibilityNodeProvider} calls to a {@link ProviderCallback}.
 */
final class NodeProviderAdapter extends AccessibilityNodeProvider {

    final ProviderCallback callback;

    NodeProviderAdapter(ProviderCallback callback) {
        this.callback = callback;
    }

    @Override
    public AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualViewId) {
        callback.createNodeInfo();
        return null;
    }

    @Override
    public List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String text, int virtualViewId) {
        final List<Object> children = callback.findNodesByText();
        // The double cast reinterprets the callback's list in place, so each element must already
        // be an AccessibilityNodeInfo or a later read fails with ClassCastException.
        return (List<AccessibilityNodeInfo>) (List<?>) children;
    }
    
    @Override
    public boolean performAction(int virtualViewId, int action, Bundle arguments) {
        return callback.performAction();
    }
}
