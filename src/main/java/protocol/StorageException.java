/*
 * Abstract checked exception with no members, usable only through subclasses.
 */
package protocol;

public abstract class StorageException extends Exception {
}
