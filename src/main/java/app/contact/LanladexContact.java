/*
 * Type 100 contact wrapping a login name; its identifier is the name prefixed with "lanladex:",
 * and its payload is the login name's own encoding.
 */
package app.contact;

import app.access.LoginName;

import java.nio.ByteBuffer;

/**
 * A contact identified by a login name.
 */
public final class LanladexContact extends Contact {

    private LoginName user;

    public LanladexContact(ByteBuffer ois) {
        super(ois);
        user = LoginName.read(ois);
    }

    @Override
    public final String getIdentifier() {
        return new StringBuilder("lanladex").append(":").append(user.getName()).toString();
    }

    @Override
    public final byte getType() {
        return 100;
    }

    @Override
    public final void writeTo(ByteBuffer oos) {
        super.writeTo(oos);
        user.toBytes(oos);
    }
}
