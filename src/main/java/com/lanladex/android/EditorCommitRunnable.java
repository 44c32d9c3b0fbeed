/*
 * Wraps a SharedPreferences editor in a Runnable so its pending changes are committed on whichever
 * thread runs it.
 */
package com.lanladex.android;

import android.content.SharedPreferences;

final class EditorCommitRunnable implements Runnable {
    final SharedPreferences.Editor editor;

    EditorCommitRunnable(SharedPreferences.Editor editor) {
        this.editor = editor;
    }

    @Override
    public final void run() {
        editor.commit();
    }
}
