/*
 * Checked ApiException subtype with no fields and only the implicit constructor.
 */
package protocol;

public final class ConnectionException extends ApiException {
}
