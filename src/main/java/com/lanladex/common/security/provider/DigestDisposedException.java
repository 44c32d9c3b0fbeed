/*
 * The unchecked error DisposableDigest throws for any call made after dispose.
 */
package com.lanladex.common.security.provider;

public final class DigestDisposedException
    extends RuntimeException {
}
