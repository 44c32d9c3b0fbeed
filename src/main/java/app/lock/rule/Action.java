/*
 * Callback that runs once dependency collection completes and may fail with an element access
 * error.
 */
package app.lock.rule;

import errors.ElementAccessException;

public interface Action
{
	void run() throws ElementAccessException;
}
