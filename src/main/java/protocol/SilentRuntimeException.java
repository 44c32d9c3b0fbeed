/*
 * BaseRuntimeException subtype with no message, fields or constructors of its own.
 */
package protocol;

public final class SilentRuntimeException extends BaseRuntimeException{
}
