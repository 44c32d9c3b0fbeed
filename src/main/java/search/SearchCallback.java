/*
 * Receives search results or errors; the value returned by deliverResults tells the search tasks
 * whether to schedule another attempt.
 */
package search;

import java.io.IOException;

public interface SearchCallback {
	public boolean deliverResults(String query, ResultCollector result)
			throws IOException;

	public void deliverImmediate(String query, ResultCollector result);

	void onError(String query, Throwable t);
}
