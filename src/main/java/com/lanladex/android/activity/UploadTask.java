/*
 * Checks the share list against a target directory in the background and, if every entry passes,
 * starts all uploads and closes the ShareActivity. validateEntries runs off the UI thread and
 * stores per-entry results in the entries. onPostExecute then either shows dialog 15 after a
 * failed check or uploads each entry, as a file or as an entry according to its shareAsFile flag.
 * The overwrite flag is passed unchanged to every upload call.
 */
package com.lanladex.android.activity;

import app.error.FlaggedException;
import android.os.AsyncTask;
import android.widget.Toast;

import com.lanladex.android.R;

import java.util.Iterator;

import app.access.FileName;
import torrent.TorrentSession;
import protocol.ConnectionException;
import protocol.InvalidFileNameException;

final class UploadTask extends AsyncTask
{

    final ShareActivity activity;
    final TorrentSession directory;
    final boolean overwrite;

    UploadTask(ShareActivity shareactivity, TorrentSession directoryitem, boolean flag)
    {
        activity = shareactivity;
        directory = directoryitem;
        overwrite = flag;
    }

    @Override
    protected final Object doInBackground(Object args[])
    {
        return validateEntries();
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        // validateEntries always returns a Boolean, so this cast gets a value to unbox.
        Boolean boolean1 = (Boolean)obj;
        // Dialog 14 is removed whatever the result.
        activity.removeDialog(14);
        // A cancelled task or a null directory closes the activity without uploading.
        if(isCancelled() || directory == null)
        {
            activity.finish();
            return;
        }
        if(boolean1.booleanValue())
        {
            activity.showDialog(15);
        } else
        {
            // i counts the uploads started; with three entries it ends at 3, and the plural
            // message receives 3.
            int i = 0;
            Iterator iterator = activity.entries.iterator();
            do
            {
                if(!iterator.hasNext())
                {
                    break;
                }
                UploadEntry uploadentry = (UploadEntry)iterator.next();
                if(uploadentry.shareAsFile)
                {
                    ShareActivity.uploadAsFile(activity, directory, uploadentry, overwrite);
                } else
                {
                    ShareActivity.uploadEntry(activity, directory, uploadentry, overwrite);
                }
                i++;
            } while(true);
            // With an empty list i stays 0 and no toast is shown, but the activity still finishes.
            if(i > 1)
            {
                Toast.makeText(activity, String.format(activity.getString(R.string.share_uploading_multiple_files), new Object[] {
                    Integer.valueOf(i)
                }), Toast.LENGTH_LONG).show();
            } else
            if(i == 1)
            {
                Toast.makeText(activity, activity.getString(R.string.share_uploading), Toast.LENGTH_LONG).show();
            }
            activity.finish();
        }
    }

    // Returns true if any entry has an invalid name or clashes with an existing item
    private Boolean validateEntries()
    {
        if(directory == null)
        {
            // Cancelling here makes the activity finish through onCancelled or through the
            // isCancelled check.
            cancel(true);
            return Boolean.valueOf(false);
        }
        try
        {
            // Stops at the first entry that fails, so entries after it keep their earlier uploaded
            // and allowed values.
            Iterator iterator = activity.entries.iterator();
            while(iterator.hasNext())
            {
                UploadEntry uploadentry = (UploadEntry)iterator.next();
                boolean flag = true;
                // flag is true only for a name that FileName rejects.
                if(FileName.isValid(uploadentry.name))
                {
                    flag = false;
                }
                // A FlaggedException or InvalidFileNameException from this lookup counts as a
                // failed check.
                boolean flag1 = directory.hasChild(new FileName(uploadentry.name));
                uploadentry.uploaded = flag;
                uploadentry.allowed = flag1;
                // A name already present passes only when the entry is shared as a file; a valid,
                // present name with shareAsFile false fails the check.
                if(flag || (flag1 && !uploadentry.shareAsFile))
                {
                    return Boolean.valueOf(true);
                }
            }
            return Boolean.valueOf(false);
        }
        catch(FlaggedException | InvalidFileNameException exception)
        {
            return Boolean.valueOf(true);
        }
    }

    @Override
    protected final void onCancelled()
    {
        // A cancelled task closes the activity.
        activity.finish();
    }
}
