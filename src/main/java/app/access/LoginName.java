/*
 * A RestrictedName for user login names, validated when built from a string; the one-argument
 * constructor applies the stricter long-login rules. getId, getLoginText and getUserId all return
 * the same stored name.
 */
package app.access;

import protocol.InvalidIdentityNameException;
import protocol.InvalidFileNameException;
import protocol.NameTooShortException;

import java.nio.ByteBuffer;

/**
 * An id to directly identify a user.
 */
public final class LoginName extends RestrictedName implements BlockSource {
    public LoginName(final String s) throws InvalidFileNameException {
        this(s, true);
    }

    public LoginName(final String loginName, final boolean longLogin) throws InvalidFileNameException {
        super(loginName);
        final String ln = this.name;
        // Long logins need at least four characters and short ones three, so "abc" passes only
        // with longLogin false.
        final int minimalLength = longLogin ? 4 : 3;
        if (ln.length() < minimalLength) {
            throw new NameTooShortException(minimalLength);
        }
        // '@' and '+' are refused in both modes.
        if ((ln.indexOf('@') != -1) || (ln.indexOf('+') != -1)) {
            throw new InvalidIdentityNameException(ln);
        }
        // Only long logins must also pass isValidName and contain no space.
        if (longLogin) {
            if (!isValidName(ln) || ln.contains(" ")) {
                throw new InvalidIdentityNameException(ln);
            }
        }
    }

    @Override
    protected final RestrictedName create(final String result) throws InvalidFileNameException {
        return new LoginName(result);
    }

    /**
     * Names read from a buffer skip the checks in this class.
     */
    private LoginName(final ByteBuffer b) {
        super(b);
    }

    public static LoginName read(final ByteBuffer b) {
        return new LoginName(b);
    }


    /** The login name itself. */
    @Override
    public final String getId() {
        return getName();
    }

    /** The login name as the user typed it. */
    public final String getLoginText() {
        return getName();
    }

    public final String getUserId() {
        return getName();
    }
}
