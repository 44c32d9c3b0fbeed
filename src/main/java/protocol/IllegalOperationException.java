/*
 * Unchecked exception with no message, fields or constructors of its own.
 */
package protocol;

public final class IllegalOperationException extends RuntimeException {
}
