/*
 * Translates an element exception into a FlaggedException that carries the exception, its
 * description and a set of flag bits chosen by the exception's kind and permanence.
 */
package app.status;

import app.error.FlaggedException;
import errors.ConnectionError;
import errors.ElementDeletedException;
import errors.ElementException;
import errors.ElementNotInCacheException;
import errors.ElementNotYetArrivedException;
import errors.ElementReceptionFailedException;

public final class ExceptionMapper {


    /**
     * Builds a backend error of an element excption.
     *
     * @param error the element exception
     * @return the backend error
     */
    public static FlaggedException toBackendError(final ElementException error) {
        // Flags add up independently: a permanent ConnectionError caused by
        // ElementDeletedException yields 0x2 | 0x4 | 0x10 = 0x16.
        int flags = 0;
        if (error.isPermanent()) {
            flags |= 0x2;
        }

        if (error instanceof ElementDeletedException) {
            flags |= 0x4;
        }
        if (error instanceof ConnectionError
                && error.getCause() instanceof ElementDeletedException) {
            flags |= 0x4;
        }

        if (error instanceof ElementReceptionFailedException) {
            flags |= 0x8;
        }

        // Not yet arrived and not in cache both map to the same flag, 0x20.
        if (error instanceof ElementNotYetArrivedException) {
            flags |= 0x20;
        }
        if (error instanceof ElementNotInCacheException) {
            flags |= 0x20;
        }


        if (error instanceof ConnectionError) {
            flags |= 0x10;
        }

        return new FlaggedException(error, error.describe(), flags);
    }
}
