package compat.accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

/**
 * API 14: the wrapped object is an {@link AccessibilityNodeInfo}.
 */
class InfoApi14Impl extends InfoLegacyImpl {

    @Override
    public void setChecked(Object info, boolean checked) {
        ((AccessibilityNodeInfo) info).setChecked(checked);
    }

    @Override
    public void setText(Object info, CharSequence text) {
        ((AccessibilityNodeInfo) info).setText(text);
    }
}
