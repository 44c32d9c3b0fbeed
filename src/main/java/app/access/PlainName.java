/*
 * FileName restricted to RestrictedName's pattern: the two-argument super constructor rejects
 * names that do not match it, and create lets nextVersion build PlainName results.
 */
package app.access;

import java.nio.ByteBuffer;
import protocol.InvalidFileNameException;

public final class PlainName extends RestrictedName {
    @Override
    protected final RestrictedName create(String name) throws InvalidFileNameException {
        return new PlainName(name);
    }

    public PlainName(String name) throws InvalidFileNameException {
        super(name, (byte)0);
        String current = this.name;
    }

    private PlainName(ByteBuffer buf) {
        super(buf);
    }

    public static PlainName read(ByteBuffer buf) {
        return new PlainName(buf);
    }

}
