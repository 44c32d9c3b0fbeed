package rpc.errors;

import java.io.IOException;

/**
 * Exception to be thrown when HTTP proxy authentication fails.
 */
public final class ProxyAuthException extends IOException {
}
