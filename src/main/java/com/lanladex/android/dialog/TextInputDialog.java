/*
 * Base dialog builder that shows a title, a message and one text field, and hands the text to
 * onInputConfirmed when the positive button is pressed. Both buttons use this class as their
 * listener, and the dialog is dismissed after either one.
 */
package com.lanladex.android.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

public abstract class TextInputDialog extends AlertDialog.Builder
    implements DialogInterface.OnClickListener
{
    final Context context;
    private final EditText input;

    public TextInputDialog(Context context1, int i, int j)
    {
        super(context1);
        context = context1;
        setTitle(i);
        setMessage(j);
        input = new EditText(context1);
        setView(input);
        // getPositiveLabel is called from the constructor, so a subclass override runs before that
        // subclass's own fields are assigned; the SendLogDialog override returns a constant.
        setPositiveButton(getPositiveLabel(), this);
        setNegativeButton(android.R.string.cancel, this);
    }

    protected final Context getDialogContext()
    {
        return context;
    }

    protected int getPositiveLabel()
    {
        return android.R.string.ok;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i)
    {
        // -1 is the positive button
        if(i == -1)
        {
            // The return value of onInputConfirmed is not checked, and the dialog is dismissed
            // regardless.
            onInputConfirmed(input.getText().toString());
            dialoginterface.dismiss();
            return;
        } else
        {
            dialoginterface.dismiss();
            return;
        }
    }

    public abstract boolean onInputConfirmed(String s);
}
