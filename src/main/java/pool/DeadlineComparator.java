package pool;

import java.util.Comparator;

public final class DeadlineComparator implements Comparator {

	@Override
	public final int compare(Object o1, Object o2) {
		DelayedTask t1 = (DelayedTask)o1;
		DelayedTask t2 = (DelayedTask)o2;
		// Use endTime to give priority to tasks with shorter deadline
		long et1 = t1.getEndTime();
		long et2 = t2.getEndTime();
		// Earlier end time sorts first. Comparing instead of subtracting avoids long overflow.
		return (et1 > et2) ? 1 : ((et1 == et2) ? 0 : -1);
        }
}
