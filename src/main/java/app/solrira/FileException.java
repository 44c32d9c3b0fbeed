/*
 * SolriraException carrying the File involved. getMessage appends that file's absolute path,
 * length and whether it is a regular file, read when the message is built.
 */
package app.solrira;

import java.io.File;

public final class FileException extends SolriraException
{   private final File file;

    public FileException(String s, File file)
    {   super(s); 
        this.file = file;
    }
    
    public FileException(Exception e, File file)
    {   super(e); 
        this.file = file;
    }

    public FileException(String s, Exception e, File file)
    {   super(s, e); 
        this.file = file;
    }

    public final File getFile() { return file; }
    
    /**
     * Example: "bad header" for a 4096-byte file gives "bad header, file: <path> of size 4096,
     * true"; with a null file the message is unchanged.
     */
    @Override
    public final String getMessage()
    {   return file == null ? super.getMessage()
            : super.getMessage() +  ", file: " + file.getAbsolutePath() +
              " of size " + file.length() + ", " + file.isFile();
    }
}
