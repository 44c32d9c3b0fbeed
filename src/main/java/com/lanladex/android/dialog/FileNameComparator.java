/*
 * Orders File objects by their last name component with case-sensitive String.compareTo, so "B"
 * sorts before "a"; the parent path plays no part.
 */
package com.lanladex.android.dialog;

import java.io.File;
import java.util.Comparator;

final class FileNameComparator implements Comparator
{
    final FolderSelectionDialog folderDialog;

    FileNameComparator(FolderSelectionDialog dialog)
    {
        folderDialog = dialog;
    }

    @Override
    public final int compare(Object obj, Object obj1)
    {
        File file = (File)obj;
        File file1 = (File)obj1;
        return file.getName().compareTo(file1.getName());
    }
}
