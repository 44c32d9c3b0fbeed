/*
 * FileFilter that accepts only paths that exist as directories, so regular files and missing paths
 * are rejected.
 */
package com.lanladex.android.dialog;

import java.io.File;
import java.io.FileFilter;

final class DirectoryFilter implements FileFilter
{
    final FolderSelectionDialog folderDialog;

    DirectoryFilter(FolderSelectionDialog dialog)
    {
        folderDialog = dialog;
    }

    @Override
    public final boolean accept(File pathname)
    {
        return pathname.isDirectory();
    }
}
