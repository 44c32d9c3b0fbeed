/*
 * Maps an exception to a RoofException by looking at its cause. A RoofException cause is returned
 * as is. A java.util.concurrent.TimeoutException cause becomes this package's TimeoutException
 * with that cause attached. Any other cause is wrapped, and with no cause the input itself is
 * wrapped.
 */
package com.lanladex.roof.exception;

import support.Transformer;

final class RoofExceptionMapper implements Transformer<Exception, RoofException> {
    @Override
    public final RoofException apply(Exception input) {
        Throwable cause = input.getCause();
        RoofException result;
        if (cause == null) {
            result = new RoofException(input);
        } else if (cause instanceof RoofException) { 
            result = (RoofException)cause;
        } else if (cause instanceof java.util.concurrent.TimeoutException) {
            // a concurrent timeout becomes the roof TimeoutException
            result = (RoofException)new TimeoutException().initCause(cause);
        } else {
            result = new RoofException(cause);
        }
        return result;
    }
}
