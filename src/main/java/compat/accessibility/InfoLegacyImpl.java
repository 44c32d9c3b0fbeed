package compat.accessibility;

/**
 * Before API 14 there is no node info, so every call does nothing.
 */
class InfoLegacyImpl implements InfoDelegate {

    @Override
    public void setMaxTextLength(Object info, int maxTextLength) {
    }

    @Override
    public void setChecked(Object info, boolean checked) {
    }

    @Override
    public void setText(Object info, CharSequence text) {
    }
}
