/*
 * Folds each byte into an int. Operator precedence makes each step `(r * C + byte) ^ C2` with
 * wrapping overflow. Bytes are signed, so 0xFF adds -1, and empty input hashes to 0.
 */
package app.record;

public final class Hashing {
    public static int hash(byte[] k) {
        int r = 0;
        for (int i = 0, l = k.length; i < l; i++) {
            r = r * 1372819921 + k[i] ^ 0xe76dd87f;
        }
        return r;
    }
}
