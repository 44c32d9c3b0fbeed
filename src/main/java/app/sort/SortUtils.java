package app.sort;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.error.FlaggedException;
import app.error.FlaggedExceptionWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains utility methods to sort things
 */
public class SortUtils {
    private static final Logger log = LoggerFactory.getLogger(SortUtils.class);

    /**
     * Sort a list. A FlaggedException wrapped by the comparator is rethrown, and a
     * list that changes during the sort is reported as a FlaggedException.
     */
    public static <T> void sortSafely(List<T> l,
                                            Comparator<? super T> c)
                                            throws FlaggedException {
        // The outer try unwraps a FlaggedException that the comparator threw inside a
        // FlaggedExceptionWrapper.
        try {
            try {            
                Collections.sort(l, c);
            }
            catch (IllegalArgumentException iae) {
                FlaggedException wrapper = new FlaggedException(
                        iae, "List changed during sort");
                log.warn("IAE while sorting", wrapper);
                throw wrapper;
            }
        } catch (FlaggedExceptionWrapper wrapper) {
            // Rethrows the checked cause so callers see it instead of the runtime wrapper.
            throw wrapper.getFlaggedCause();
        }
    }
}
