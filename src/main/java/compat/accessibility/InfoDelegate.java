package compat.accessibility;

/**
 * Version-specific access to a node info object, used by {@link NodeInfoWrapper}.
 */
interface InfoDelegate {

    void setMaxTextLength(Object info, int maxTextLength);

    void setChecked(Object info, boolean checked);

    void setText(Object info, CharSequence text);
}
