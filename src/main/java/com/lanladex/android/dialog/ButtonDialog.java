package com.lanladex.android.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Builds an alert dialog whose buttons do not close it by themselves: each click goes to the
 * listener given here, which dismisses the dialog when the input is accepted. This lets a
 * confirm listener check the input and keep the dialog open with an error.
 */
public class ButtonDialog {

    private final AlertDialog.Builder builder;

    DialogInterface.OnClickListener positiveListener;
    DialogInterface.OnClickListener negativeListener;
    DialogInterface.OnClickListener neutralListener;

    public ButtonDialog(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    public final ButtonDialog setTitle(int titleId) {
        builder.setTitle(titleId);
        return this;
    }

    public final ButtonDialog setTitle(CharSequence title) {
        builder.setTitle(title);
        return this;
    }

    public final ButtonDialog setView(View view) {
        builder.setView(view);
        return this;
    }

    public final ButtonDialog setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
        return this;
    }

    public final ButtonDialog setOnCancelListener(DialogInterface.OnCancelListener listener) {
        builder.setOnCancelListener(listener);
        return this;
    }

    public final ButtonDialog setConfirmButton(int textId, DialogInterface.OnClickListener listener) {
        positiveListener = listener;
        builder.setPositiveButton(textId, new EmptyClickListener(this));
        return this;
    }

    public final ButtonDialog setCancelButton(int textId, DialogInterface.OnClickListener listener) {
        negativeListener = listener;
        builder.setNegativeButton(textId, new EmptyClickListener(this));
        return this;
    }

    /** Same button as {@link #setCancelButton}. */
    public final ButtonDialog setDismissButton(int textId, DialogInterface.OnClickListener listener) {
        return setCancelButton(textId, listener);
    }

    public final ButtonDialog setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
        neutralListener = listener;
        builder.setNeutralButton(textId, new EmptyClickListener(this));
        return this;
    }

    /**
     * Shows the dialog, then puts the forwarding handlers on its buttons; the buttons only exist
     * once the dialog is shown.
     */
    public final AlertDialog show() {
        AlertDialog dialog = builder.show();
        if (positiveListener != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new PositiveButtonListener(this, dialog));
        }
        if (negativeListener != null) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new NegativeButtonListener(this, dialog));
        }
        if (neutralListener != null) {
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new NeutralButtonListener(this, dialog));
        }
        return dialog;
    }
}
