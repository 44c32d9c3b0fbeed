package tree;

/**
 * A filter that matches events with the filter's key whose span from
 * creation to modification contains the stored point in time.
 */
public final class TimeRangeFilter extends KeyFilter
{
	private long ranges;

	public final boolean matches(ChangeEvent event)
	{
		// Unlike KeyFilter, deleted events are not excluded here.
		return key.equals(event.getName())
				&& inRange(event.getCreatedTime(), event.getModifiedTime(), ranges);
	}

	/**
	 * True if any point lies in [created, modified). With created 10 and modified 20, points 10
	 * and 19 match but 20 does not. Long.MAX_VALUE also matches when modified is Long.MAX_VALUE.
	 */
	public static boolean inRange(long created, long modified, long... ranges)
	{
		boolean ret = true;

		for (long range : ranges)
			if ((range == Long.MAX_VALUE && modified == Long.MAX_VALUE)
					|| (created <= range && range < modified))
				return ret;

		return false;
	}

	protected TimeRangeFilter()
	{
		super(null);
	}
}
