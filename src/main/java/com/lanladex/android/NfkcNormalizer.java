/*
 * Applies Unicode NFKC normalization for file names and returns the input unchanged when
 * java.text.Normalizer is missing at runtime.
 */
package com.lanladex.android;

import android.annotation.SuppressLint;

import app.access.Normalizer2;

import java.text.Normalizer;

@SuppressLint("NewApi")
public final class NfkcNormalizer implements Normalizer2 {
    @Override
    public final String normalize(String string) {
        try {
            // Checks first, so an already normalized string comes back as the same instance; a
            // ligature such as "ﬁ" becomes "fi".
            if (!Normalizer.isNormalized(string, Normalizer.Form.NFKC)) {
                string = Normalizer.normalize(string, Normalizer.Form.NFKC);
            }
        } catch (NoClassDefFoundError ignored) {
            // Normalizer unavailable: keep the string unchanged
        }
        return string;
    }

    @Override
    public final boolean isNormalized(String string) {
        try {
            return Normalizer.isNormalized(string, Normalizer.Form.NFKC);
        } catch (NoClassDefFoundError ignored) {
            // Normalizer unavailable: treat the string as normalized
        }
        return true;
    }
}
