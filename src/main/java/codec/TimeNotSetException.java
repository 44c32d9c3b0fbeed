/*
 * Unchecked exception thrown by ServerClock.getServerTime before any server time is set.
 */
package codec;

public final class TimeNotSetException extends RuntimeException {
	
}
