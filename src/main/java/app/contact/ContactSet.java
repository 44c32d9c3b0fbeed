/*
 * Keeps an array of contacts with no null slots, compares and hashes it without regard to order,
 * and serializes it as a version byte, an int count and each contact's own encoding. The buffer
 * constructor reads that format back through Contact.readContact and drops entries returned as
 * null. A decoded set can therefore be smaller than the count that was written.
 */
package app.contact;

import protocol.InvalidEmailException;
import protocol.BaseRuntimeException;

import sys.ArrayUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class ContactSet implements Cloneable {

    /**
     * Reassigned whenever an entry is removed or appended.
     */
    private Contact contacts[];

    @Override
    public Object clone() {
        return copy();
    }

    public ContactSet(String email) {
        // A null or empty email gives an empty array; otherwise one unvalidated EmailContact
        // holding the trimmed address.
        contacts = new Contact[(email == null || email.length() == 0) ? 0 : 1];
        if (email != null && email.length() > 0) {
            try {
                contacts[0] = new EmailContact(email, false);
            } catch (InvalidEmailException ex) {
            }
        }
    }

    public ContactSet(Contact... contacts) {
        // After a null is removed the index steps back so the element now in that slot is examined
        // too; a single null argument yields an empty set.
        for (int i = 0; i < contacts.length; i++) {
            if (contacts[i] == null) {
                contacts = ArrayUtils.removeAt(contacts, i, new Contact[contacts.length - 1]);
                i--;
            }
        }
        this.contacts = contacts;
    }

    private ContactSet(ByteBuffer buff) {
        byte version = buff.get();
        assert version == 1;
        int size = buff.getInt();
        // Every contact takes at least one byte, so a count beyond the remaining bytes cannot be
        // satisfied and is rejected before allocating.
        if (size < 0 || size > buff.remaining()) {
            throw new BaseRuntimeException();
        }
        contacts = new Contact[size];
        for (int i = 0; i < contacts.length; i++) {
            Contact c = Contact.readContact(buff);
            // For a written count of 3 with types 2, 1, 1: the first read returns null, the array
            // shrinks to 2 and i returns to 0, then the next two reads fill it, so all three
            // entries are consumed and two kept.
            if (c == null) {
                contacts = ArrayUtils.removeAt(contacts, i, new Contact[contacts.length - 1]);
                i--;
            } else {
                contacts[i] = c;
            }
        }
    }

    public final void addAddresses(String... addrs) {
        if (addrs != null) {
            for (String addr : addrs) {
                try {
                    EmailContact ec = new EmailContact(addr, false);
                    // Duplicates are judged by Contact.equals, so an address already present as an
                    // email contact is not appended again.
                    if (!ArrayUtils.containsElement(contacts, ec)) {
                        contacts = ArrayUtils.appendElement(contacts, ec, new Contact[contacts.length + 1]);
                    }
                } catch (InvalidEmailException ex) {
                    throw new BaseRuntimeException(ex);
                }
            }
        }
    }

    public final Contact getPrimary() {
        for (Contact c : contacts) {
            // Returns the first email-type contact in array order, or null when none exists.
            if (c.getType() == 1) {
                return c;
            }
        }
        return null;
    }

    private ContactSet copy() {
        try {
            // Object.clone is shallow, so the copy shares this array reference and its contact
            // objects.
            return (ContactSet) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new BaseRuntimeException(ex);
        }
    }

    @Override
    public String toString() {
        return new StringBuilder("ContactSet with ").append(contacts.length).append(" contacts. First is ")
            .append(contacts.length == 0 ? null : contacts[0])
            .toString();
    }

    @Override
    public boolean equals(Object obj) {
        ContactSet cs = (ContactSet) obj;
        // Order-insensitive: with equal lengths, each contact here only has to appear somewhere in
        // obj.
        if (cs.contacts.length == contacts.length) {
            for (Contact c1 : contacts) {
                int found = 0;
                for (Contact c2 : cs.contacts) {
                    if (c1.equals(c2)) {
                        found = 1;
                        break;
                    }
                }
                if (found == 0) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h = 0;
        for (Contact c : contacts) {
            // A sum, so the result does not depend on order, matching equals.
            h += c == null ? 0 : c.hashCode();
        }
        return h;
    }

    public final void writeTo(ByteBuffer oos) {
        // Version byte 1 is what the buffer constructor expects.
        oos.put((byte) 1);
        oos.putInt(contacts.length);
        for (Contact c : contacts) {
            c.writeTo(oos);
        }
    }

    public static ContactSet readContacts(ByteBuffer ois) {
        ContactSet contact = new ContactSet(ois);
        return contact;
    }
}
