/*
 * Holds one item to share: its file, target name and flags, starting with no share-as-file, not
 * uploaded and not allowed.
 */
package com.lanladex.android.activity;

import java.io.File;

/**Represents an Uploading File or text
 */
final class UploadEntry {
	
	// The owning activity
	final ShareActivity activity;
	
    public File file;
    public String name;
    public boolean shareAsFile;
    /**
     * UploadTask sets uploaded when FileName rejects the name, and allowed when the directory
     * already holds that name.
     */
    public boolean uploaded;
    public boolean allowed;

    public UploadEntry(ShareActivity shareactivity, File file1, String name)
    {
    	activity=shareactivity;
        file = file1;
        this.name = name;
        shareAsFile = false;
        uploaded = false;
        allowed = false;
    }
}
