/*
 * Builds a one-entry error list describing a timeout, using the collector's pending count and
 * search key at construction time.
 */
package fetch;

import errors.ElementException;

import java.util.ArrayList;

final class TimeoutErrorList extends ArrayList<ElementException>
	{
	final ResultCollector outer;

	TimeoutErrorList(final ResultCollector outer, final long timeout)
		{
		this.outer = outer;
		this.add(new ElementException("Waiting more that " + timeout + "millis for " + outer.pendingCount + " pending elements with no match for '" + outer.config.key + "'"));
		}
	}
