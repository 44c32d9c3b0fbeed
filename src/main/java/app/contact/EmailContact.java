/*
 * An e-mail contact whose identifier is the trimmed address, with that one string as its payload
 * after the type byte. Validation through Formats runs only when requested.
 */
package app.contact;

import protocol.InvalidEmailException;

import app.codec2.Formats;
import app.codec2.Serializer;

import java.nio.ByteBuffer;

/**
 * A contact reached by e-mail address.
 */
public final class EmailContact extends Contact {

    private String label;
    private final String address;

    {
        label = "";
    }

    public EmailContact(String email, boolean validate) throws InvalidEmailException {
        // A null address becomes an empty string rather than failing.
        address = email == null ? "" : email.trim();
        if (validate) {
            if (!Formats.isValidEmail(address) || Formats.isDisposableEmail(address)) {
                throw new InvalidEmailException(address);
            }
        }
    }

    public EmailContact(ByteBuffer ois) {
        super(ois);
        address = Serializer.readString(ois);
    }

    @Override
    public final String getIdentifier() {
        return address;
    }

    @Override
    public final byte getType() {
        return 1;
    }

    @Override
    public final void writeTo(ByteBuffer oos) {
        super.writeTo(oos);
        Serializer.writeString(address, oos);
    }
}
