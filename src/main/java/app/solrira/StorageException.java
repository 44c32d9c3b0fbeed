/*
 * Final ProcessingException for storage failures, built from a message only.
 */
package app.solrira;

public final class StorageException extends ProcessingException
{   public StorageException(String s) { super(s); } 
}
