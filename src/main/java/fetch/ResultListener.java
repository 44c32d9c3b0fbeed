package fetch;

import app.access.FilePath;
import errors.ElementException;

/**
 * Callback interface for a single result or an error.
 */
public interface ResultListener
	{
	void onSuccess(final FilePath result);
	/**
	 * Receives the failure when no path is delivered.
	 */
	void onError(final ElementException ee);
	}
