/*
 * Names that also match validPattern: at least two characters, starting and ending with a letter,
 * digit, underscore or hyphen, with dots and spaces only inside; e.g. "a" and "x." fail and "my
 * file.txt" passes. Only the byte-tagged constructor enforces the pattern. nextVersion uses a "-n"
 * suffix: "my-name-4" becomes "my-name-5" and "name" becomes "name-1", and if create rejects the
 * result it falls back to FileName's "(n)" form.
 */
package app.access;

import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import protocol.InvalidIdentityNameException;
import protocol.InvalidFileNameException;

public abstract class RestrictedName extends FileName {
    static final boolean assertionsDisabled = !RestrictedName.class.desiredAssertionStatus();
    public static final Pattern validPattern = Pattern.compile("[a-zA-Z0-9_-][. a-zA-Z0-9_-]*[a-zA-Z0-9_-]");

    public RestrictedName(String name) throws InvalidFileNameException {
        super(name);
        boolean disabled = assertionsDisabled;
    }

    public RestrictedName(String name, byte dummy) throws InvalidFileNameException {
        super(name);
        String current = this.name;
        if (!isValidName(current)) {
            throw new InvalidIdentityNameException(current);
        }
    }

    protected abstract RestrictedName create(String name) throws InvalidFileNameException;

    public RestrictedName(ByteBuffer buf) {
        super(buf);
    }

    @Override
    public FileName nextVersion() {
        FileName n;
        try {
            n = this.create(super.incrementName("-", ""));
        } catch (InvalidFileNameException ex) {
            n = super.nextVersion();
        }

        return n;
    }

    public static boolean isValidName(String n) {
        Pattern p = validPattern;
        Matcher m = p.matcher(n);
        return m.matches();
    }

    public final boolean equals(Object o) {
        return super.equals(o);
    }

    public final int hashCode() {
        return super.hashCode();
    }
}
