/*
 * A RestrictedName that must be at least three characters long, with a shared UNSPECIFIED
 * instance. create lets RestrictedName build new names of this same type.
 */
package app.access;

import protocol.InvalidFileNameException;
import protocol.NameTooShortException;

import java.nio.ByteBuffer;

/**
 * A restricted name with an "unspecified" default.
 */
public final class DefaultName extends RestrictedName {
    public static final DefaultName UNSPECIFIED;
    static {
        // The constructor declares a checked exception, so it is wrapped here; a failure would
        // stop the class from loading.
        try {
            UNSPECIFIED = new DefaultName("unspecified");
        } catch (InvalidFileNameException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected final RestrictedName create(final String result) throws InvalidFileNameException {
        return new DefaultName(result);
    }

    /**
     * The length check lives only in the String constructor, not on this buffer path.
     */
    private DefaultName(final ByteBuffer b) {
        super(b);
    }

    public DefaultName(final String s) throws InvalidFileNameException {
        super(s, (byte) 0);
        // Checks name, the form the superclass stored, not the raw argument.
        if (name.length() < 3) {
            throw new NameTooShortException(3);
        }
    }

    public static DefaultName read(final ByteBuffer b) {
        return new DefaultName(b);
    }
}
