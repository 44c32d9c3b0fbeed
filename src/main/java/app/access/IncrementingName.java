/*
 * A RestrictedName whose next version increments a trailing decimal number, or appends 0 when
 * there is none. nextVersion calls successor, which runs incrementName and builds a fresh
 * instance, so each new name passes the same constructor checks.
 */
package app.access;

import protocol.BaseRuntimeException;
import protocol.InvalidFileNameException;
import protocol.NameTooShortException;

import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A name that gets incremented on new versions.
 */
public final class IncrementingName extends RestrictedName {
    /**
     * Group 1 is the shortest prefix and group 2 the longest run of trailing digits. Because group
     * 2 may be empty, every string matches.
     */
    private static final Pattern SUFFIX_PATTERN = Pattern.compile("(.*?)([0-9]*)");

    @Override
    public final FileName nextVersion() {
        return successor();
    }

    @Override
    protected final RestrictedName create(final String result) throws InvalidFileNameException {
        return new IncrementingName(result);
    }

    private IncrementingName(final ByteBuffer b) {
        super(b);
    }

    private IncrementingName(final String s) throws InvalidFileNameException {
        super(s);
        // Rejects a string that the superclass altered while storing it; name holds the stored
        // form.
        if (!name.equals(s)) {
            throw new NameTooShortException(4);
        }
        if (name.length() < 4) {
            throw new InvalidFileNameException();
        }
        if (!isValidName(name)) {
            throw new InvalidFileNameException();
        }
    }

    @Override
    protected final String incrementName(final String original, final String unused) {
        final Matcher m = SUFFIX_PATTERN.matcher(name);
        if (!m.matches() || m.group(2).equals("")) {
            return m.group(1) + '0';
        }
        final int number = Integer.parseInt(m.group(2)) + 1;
        return m.group(1) + number;
    }

    private IncrementingName successor() {
        // Wraps the checked exception, which arises if the incremented name fails the constructor
        // checks, so nextVersion need not declare it.
        try {
            return new IncrementingName(incrementName(null, null));
        } catch (InvalidFileNameException e) {
            throw new BaseRuntimeException(e);
        }
    }

    public static IncrementingName read(final ByteBuffer b) {
        return new IncrementingName(b);
    }
}
