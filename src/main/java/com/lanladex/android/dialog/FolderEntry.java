package com.lanladex.android.dialog;

import java.io.File;

final class FolderEntry extends File
{
    final FolderSelectionDialog folderDialog;
    final boolean isParentEntry;

    // A parent entry points at the parent directory of the given file.
    public FolderEntry(FolderSelectionDialog dialog, File file, boolean flag)
    {
        // With flag set and no parent, getParent is null and the File constructor throws
        // NullPointerException.
        super(flag ? file.getParent() : file.getAbsolutePath());
        folderDialog = dialog;
        isParentEntry = flag;
    }
}
