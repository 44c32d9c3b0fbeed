package compat.accessibility;

import android.os.Build;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * API 16 and later; the maximum text length exists on the platform from API 21.
 */
class InfoApi16Impl extends InfoApi14Impl {

    @Override
    public void setMaxTextLength(Object info, int maxTextLength) {
        if (Build.VERSION.SDK_INT >= 21) {
            ((AccessibilityNodeInfo) info).setMaxTextLength(maxTextLength);
        }
    }
}
