/*
 * Holds an opaque node object and routes each setter through one delegate chosen per platform
 * level, so callers never touch version-specific APIs. Equality and hashing follow the wrapped
 * object, with null allowed.
 */
package compat.accessibility;

import android.os.Build;

/**
 * Wraps a node info object and forwards calls to a version-specific delegate.
 */
public final class NodeInfoWrapper {

    /**
     * Set once by the static block below and shared by every wrapper; each setter passes the
     * wrapped object to it.
     */
    private static InfoDelegate delegate;

    private final Object info;

    static {
        // Newest level is checked first: SDK 16 and up gets the API 16 delegate, 14 and 15 the API
        // 14 one, and anything older the legacy one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            delegate = new InfoApi16Impl();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            delegate = new InfoApi14Impl();
        } else {
            delegate = new InfoLegacyImpl();
        }
    }

    /**
     * @param info may be a valid <code>null</code> object
     */
    public NodeInfoWrapper(Object info) {
        this.info = info;
    }

    public final Object getWrapped() {
        return info;
    }

    public final void setMaxTextLength(int maxTextLength) {
        delegate.setMaxTextLength(info, maxTextLength);
    }

    public final void setChecked(boolean checked) {
        delegate.setChecked(info, checked);
    }

    public final void setText(CharSequence text) {
        delegate.setText(info, text);
    }

    @Override
    public final int hashCode() {
        // A null wrapped object hashes to 0, which matches equals treating two null-wrapping
        // instances as equal.
        return info == null ? 0 : info.hashCode();
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        NodeInfoWrapper other = (NodeInfoWrapper) obj;
        if (info == null) {
            if (other.info != null)
                return false;
        } else if (!info.equals(other.info))
            return false;
        return true;
    }
}
