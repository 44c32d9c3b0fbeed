/*
 * Models contact entries as a type byte followed by a payload specific to the subtype. readContact
 * peeks the type without moving the position. It then either lets a subclass constructor consume
 * that byte through Contact(ByteBuffer) and verifyType before reading its own fields, or reads
 * past a retired entry and returns null. Equality uses both the type and the identifier string.
 */
package app.contact;

import app.codec2.Serializer;

import protocol.BaseRuntimeException;

import java.nio.ByteBuffer;

/**
 * Represents a way of reaching the user.
 */
public abstract class Contact {

    public abstract String getIdentifier();

    public abstract byte getType();

    public Contact() {
    }

    public Contact(ByteBuffer ois) {
        // Runs before any subclass field initializer, so an override of verifyType sees the
        // subclass fields still unset.
        verifyType(ois.get());
    }

    /**
     * Override this method in children to validate types
     *
     * @param type
     */
    protected void verifyType(byte type) {
        // Checked only when assertions are enabled.
        assert type == getType();
    }

    @Override
    public int hashCode() {
        // Uses only the identifier, so contacts of different types with the same identifier share
        // a hash code but are not equal.
        return getIdentifier().hashCode();
    }

    @Override
    public String toString() {
        return getIdentifier();
    }

    @Override
    public boolean equals(Object o) {
        Contact contact = (Contact) o;
        return contact.getType() == getType() && contact.getIdentifier().equals(getIdentifier());
    }

    /**
     * Subclasses call this first and then append their payload, which readContact reads back after
     * dispatching on this byte.
     */
    public void writeTo(ByteBuffer oos) {
        oos.put(getType());
    }

    public static Contact readContact(ByteBuffer ois) {
        Contact contact = null;
        // An absolute get, so the constructor or skip branch below reads the type byte again.
        byte type = ois.get(ois.position());
        switch (type) {
            case 1:
                contact = new EmailContact(ois);
                break;
            // these types are consumed without creating a contact
            case 2:
            case 3: {
                // Types 2 and 3 carry two strings after the type byte.
                byte read = ois.get();
                assert read == type;
                Serializer.readString(ois);
                Serializer.readString(ois);
                break;
            }
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56: {
                // These types carry one string; 5 and 26 are absent from the list and reach the
                // default branch.
                byte read = ois.get();
                assert read == type;
                Serializer.readString(ois);
                break;
            }
            case 100:
                contact = new LanladexContact(ois);
                break;
            default:
                // byte is signed, so generic types run from 101 to 127; any other unlisted value,
                // negatives included, throws.
                if (type < 101) {
                    throw new BaseRuntimeException();
                }
                contact = new GenericContact(ois);
                break;
        }
        return contact;
    }
}
