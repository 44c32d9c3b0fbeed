/*
 * Orders map entries of stack groups by the highest rank among their threads, highest first,
 * because compare subtracts the first entry's rank from the second's. Ranks are BLOCKED 5,
 * RUNNABLE 4 (3 when in native code), WAITING 2, TIMED_WAITING 1, and 6 for any other state. An
 * empty set ranks 0. The entries' values must be Sets of ThreadSnapshot, or the casts fail.
 */
package diag;

import java.lang.Thread.State;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;

final class StateRankComparator implements Comparator {

    @Override
	public final int compare(Object object1, Object object2) {
        final Map.Entry e1 = (Map.Entry) object1;
        final Map.Entry e2 = (Map.Entry) object2;

        return maxStateRank((Set<ThreadSnapshot>) e2.getValue())
                - maxStateRank((Set<ThreadSnapshot>) e1.getValue());
    }

    private static int maxStateRank(Set<ThreadSnapshot> infos) {
        int rank = 0;
        for (ThreadSnapshot threadInfo : infos) {
            final State state = threadInfo.getThreadInfo().getThreadState();
            rank = Math.max(rank != 0 ? rank : 0,
                    state == State.BLOCKED ? 5 :
                        state == State.RUNNABLE ?
                                threadInfo.getThreadInfo().isInNative() ?
                                        3 :
                                            4 :
                                                state == State.WAITING ?
                                                        2 :
                                                            state == State.TIMED_WAITING ?
                                                                    1 : 6
                    );
        }
        return rank;
    }
}
