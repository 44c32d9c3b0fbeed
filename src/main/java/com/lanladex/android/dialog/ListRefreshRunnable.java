/*
 * Runnable that first updates the dialog view with the adapter's ready state and then reloads the
 * adapter's contents.
 */
package com.lanladex.android.dialog;

final class ListRefreshRunnable
    implements Runnable
{
    final IFolderSelectionDialog selectionDialog;

    ListRefreshRunnable(IFolderSelectionDialog ifolderselectiondialog)
    {
        selectionDialog = ifolderselectiondialog;
    }

    @Override
    public final void run()
    {
        selectionDialog.updateView(selectionDialog.getLanladexList().getAdapter().isReady());
        selectionDialog.getLanladexList().getAdapter().reload();
    }
}
