package transfer;

/**
 * An upload was to create a file under a name that is already taken in the target folder.
 */
public class FileExistsException extends Exception {

	public FileExistsException(Object name) {
		super("A file named " + name + " already exists");
	}
}
