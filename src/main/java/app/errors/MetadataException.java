package app.errors;

import errors.ElementException;

/**
 * A folder's metadata could not be written.
 */
public class MetadataException extends ElementException {

	public MetadataException(String message) {
		super(message);
	}
}
