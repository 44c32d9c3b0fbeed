/*
 * Holds a user's public profile and converts it to and from a tagged binary field list. readFields
 * reads a one-byte field count, then a type and an int id for each field, and stores the value
 * whose id matches a constant, handing any other id to addExtraField. writeFields emits each
 * present field behind a header placeholder, patches its length, counts it, and closes with
 * writeFieldGroup. The deprecated email, aliases and extraEmails strings are kept as read and also
 * feed getContacts, which builds and caches a ContactSet from them on first use. Clones are
 * shallow, so copies share the sets and contact objects.
 */
package app.profile;

import app.access.ElementKey;
import app.access.LoginName;

import app.codec2.CountryCode;
import app.codec2.Formats;
import app.codec2.Serializer;

import app.contact.Contact;
import app.contact.ContactSet;
import app.contact.EmailContact;

import app.serial.reader.BaseMessage;

import protocol.BaseRuntimeException;
import protocol.InvalidFileNameException;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;

/**
 * Public information about a user.
 */
public final class UserProfile2 extends BaseMessage implements Cloneable, Comparable {

    /**
     * Old name
     */
    @Deprecated
    private String rawName;
    /**
     * Read and written under TYPE_CONTACT; also the first address getContacts places in a lazily
     * built set.
     */
    @Deprecated
    private String email;
    /**
     * This array and extraEmails are appended to the lazily built contact set in getContacts,
     * aliases first.
     */
    @Deprecated
    private String[] aliases;
    @Deprecated
    private String[] extraEmails;
    /**
     * Written on every writeFields call, even when never set.
     */
    @Deprecated
    private byte gender;
    private CountryCode country;
    @Deprecated
    private boolean hidden;
    /**
     * Time since this account is suspended. 0 if it is not suspended.
     */
    private long suspendedSince;
    /**
     * Internal message describing the reason for this account suspension.
     */
    private String suspendedInternalMessage;
    /**
     * External message describing the reason for this account suspension.
     */
    private String suspendedExternalMessage;
    /**
     * Preferred over rawName by getName5 and written under TYPE_NAME2 when set.
     */
    private LoginName name;
    private long birthday;
    private ElementKey publicKey;
    private byte flags;
    /**
     * Null until read as TYPE_CONTACTS, set by a constructor, or built by getContacts; once
     * non-null it is written by every writeFields call.
     */
    @Deprecated
    private ContactSet contacts;
    /**
     * Filled from TYPE_CONTACT_ENTRIES; equal contacts collapse into one, so the set can be
     * smaller than the count read.
     */
    private HashSet<Contact> contactEntries;
    /**
     * Read and written under the ALIASES2 id.
     */
    private HashSet<Contact> extraContactEntries;

    // getters
    @Deprecated
    public final String getEmail() {
        // getPrimary picks a type-1 contact, and among the shown classes only EmailContact has
        // that type.
        EmailContact primary = (EmailContact) getContacts().getPrimary();
        return primary == null ? null : primary.getIdentifier();
    }

    /**
     * Name of the user.
     */
    public final LoginName getName5() {
        try {
            // A LoginName is built from rawName on each call and not stored; the checked exception
            // becomes an unchecked one carrying rawName.
            return name != null ? name : rawName == null ? null : new LoginName(rawName, false);
        } catch (InvalidFileNameException ex) {
            throw new RuntimeException("Invalid name: " + rawName);
        }
    }

    /**
     * Birthdate in miliseconds. For ex: new
     * GregorianCalendar(year, month, day).getTimeInMillis().
     */
    public final long getBirthday() {
        return birthday;
    }

    public final CountryCode getCountry() {
        return country;
    }

    public final void setCountry(CountryCode country) {
        this.country = country;
    }

    public final ElementKey getPublicKey() {
        return publicKey;
    }

    @Deprecated
    public final ContactSet getContacts() {
        if (contacts == null) {
            // Built once from the deprecated strings and cached; a null email gives an empty set,
            // and null arrays add nothing.
            contacts = new ContactSet(email);
            contacts.addAddresses(aliases);
            contacts.addAddresses(extraEmails);
        }
        return contacts;
    }

    public UserProfile2(LoginName name, EmailContact primContact, ElementKey publicKey, byte flags) {
        // A null primContact ends up as an empty set, since the varargs constructor drops nulls.
        this(name, new ContactSet(primContact), publicKey, flags);
    }

    private UserProfile2(LoginName name, ContactSet contacts, ElementKey publicKey, byte flags) {
        this.name = name;
        this.publicKey = publicKey;
        this.flags = flags;
        this.contacts = contacts;
        // Both sets start empty, so writeFields writes both entry fields for a new profile.
        this.contactEntries = new HashSet<>();
        this.extraContactEntries = new HashSet<>();
    }

    private UserProfile2 copy() {
        try {
            // Object.clone is shallow, so the clone shares the contact sets, key and name objects
            // with this profile.
            return (UserProfile2) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new BaseRuntimeException(ex);
        }
    }

    @Override
    public final Object clone() {
        return copy();
    }

    @Override
    public final int compareTo(Object t) {
        UserProfile2 up2 = (UserProfile2) t;
        // Orders by public key alone; both profiles need a non-null publicKey.
        return publicKey.compareKeys(up2.publicKey);
    }

    @Override
    public final String toString() {
        GregorianCalendar cal = new GregorianCalendar();
        // Calendar.MONTH is zero-based, so a March birthday prints with month 2 below.
        cal.setTimeInMillis(birthday);
        // getEmail may build and cache contacts, which writeFields then writes as TYPE_CONTACTS.
        StringBuilder sb = new StringBuilder("Name: ")
            .append(getName5())
            .append(" Key: ").append(publicKey)
            .append(" Email: ").append(getEmail())
            .append(" Gender: ").append(gender)
            .append(" Country: ").append(country)
            .append(" Birthday: ").append(cal.get(Calendar.DATE)).append(".").append(cal.get(Calendar.MONTH)).append(".").append(cal.get(Calendar.YEAR));
        if (suspendedSince != 0) {
            sb.append(" Suspended Since: ").append(Formats.formatDateTimeDefault(suspendedSince))
                .append(" AccountSuspendedInternalMessage: ").append(suspendedInternalMessage)
                .append(" AccountSuspendedExternalMessage: ").append(suspendedExternalMessage);
        }
        return sb.toString();
    }

    @Override
    public final short getTypeId() {
        return 301;
    }

    public UserProfile2() {
    }

    /**
     * Field ids on the wire. readFrom matches incoming ids against these and writeFields writes
     * them, so each must stay the same on both sides.
     */
    private static final int TYPE_EXTENDED = -372008100, MAGIC_NUMBER = 1069376125,
        TYPE_PUBLICKEY = -147152236, TYPE_CONTACT = 96619420, TYPE_ADDRESSES = -1193666947, TYPE_NAME = 3373707, TYPE_FLAGS = -1613589672,
        TYPE_GENDER = -1249512767;
    private static final int TYPE_NAME2 = -266666762, TYPE_CONTACTS = -567451565, ALIASES = 1646446957,
        ALIASES2 = 1594507713, TYPE_CONTACT_ENTRIES = 611045075;
    private static final int TYPE_SUSPENDED = -1381668436, TYPE_SUSPENDED_INTERNAL_MESSAGE = 735232636,
        TYPE_SUSPENDED_EXTERNAL_MESSAGE = -1760626258;

    private static final int TYPE_HIDDEN = 1071138350;

    protected static int readCount(ByteBuffer buf) {
        int count = Serializer.readInt(buf);
        // Each element takes at least one byte, so a count above the remaining bytes is rejected
        // before any array or set of that size is created.
        if (count < 0 || count > buf.remaining()) {
            throw new BaseRuntimeException();
        }
        return count;
    }

    @Override
    public final int readFields(ByteBuffer buf) {
        int pos = super.readFields(buf),
            i, type, id, fieldPos, count;
        // The field count is a signed byte, so it can describe at most 127 fields; writeFields
        // keeps the same limit with its own byte counter.
        byte putNumFields = buf.get();
        for (i = 0; i < putNumFields; i++) {
            type = Serializer.readFieldType(buf);
            id = buf.getInt();
            // Position of the value, taken before the switch advances the buffer and handed to
            // readExtraField after it.
            fieldPos = buf.position();
            switch (id) {
                case TYPE_NAME:
                    rawName = Serializer.readString(buf);
                    break;
                case TYPE_EXTENDED:
                    country = CountryCode.readFrom(buf);
                    break;
                case MAGIC_NUMBER:
                    birthday = Serializer.readLong(buf);
                    break;
                case TYPE_PUBLICKEY:
                    publicKey = ElementKey.read(buf);
                    break;
                case TYPE_CONTACT:
                    email = Serializer.readString(buf);
                    break;
                case TYPE_ADDRESSES:
                    // TYPE_ADDRESSES fills extraEmails and ALIASES fills aliases; each holds a
                    // count followed by that many strings.
                    count = readCount(buf);
                    extraEmails = new String[count];
                    for (int j = 0; j < count; j++) {
                        extraEmails[j] = Serializer.readString(buf);
                    }
                    break;
                case TYPE_FLAGS:
                    flags = Serializer.readByte(buf);
                    break;
                case TYPE_GENDER:
                    gender = Serializer.readByte(buf);
                    break;
                case TYPE_CONTACTS:
                    // A decoded set replaces any cached or constructed one, so getContacts will
                    // not rebuild it from the deprecated strings.
                    contacts = ContactSet.readContacts(buf);
                    break;
                case ALIASES:
                    count = readCount(buf);
                    aliases = new String[count];
                    for (int j = 0; j < count; j++) {
                        aliases[j] = Serializer.readString(buf);
                    }
                    break;
                case TYPE_NAME2:
                    name = LoginName.read(buf);
                    break;
                case TYPE_HIDDEN:
                    hidden = Serializer.readBoolean(buf);
                    break;
                case TYPE_SUSPENDED:
                    suspendedSince = Serializer.readLong(buf);
                    break;
                case TYPE_SUSPENDED_INTERNAL_MESSAGE:
                    suspendedInternalMessage = Serializer.readString(buf);
                    break;
                case TYPE_SUSPENDED_EXTERNAL_MESSAGE:
                    suspendedExternalMessage = Serializer.readString(buf);
                    break;
                case ALIASES2:
                    count = readCount(buf);
                    // ALIASES2 feeds extraContactEntries and TYPE_CONTACT_ENTRIES feeds
                    // contactEntries; each starts a fresh set sized to the count.
                    this.extraContactEntries = new HashSet<>(count);
                    for (int j = 0; j < count; j++) {
                        Contact c = Contact.readContact(buf);
                        this.extraContactEntries.add(c);
                    }
                    break;
                case TYPE_CONTACT_ENTRIES:
                    count = readCount(buf);
                    this.contactEntries = new HashSet<>(count);
                    for (int j = 0; j < count; j++) {
                        Contact c = Contact.readContact(buf);
                        this.contactEntries.add(c);
                    }
                    break;
                default:
                    // Ids not listed above go to addExtraField along with the message start
                    // position.
                    addExtraField(buf, type, id, pos);
                    break;
            }
            readExtraField(buf, fieldPos, type, id);
        }
        // Returns the same pos + 1 that writeFields returns.
        return pos + 1;
    }

    /**
     * Add all the relevant fields
     */
    @Override
    public final int writeFields(ByteBuffer buffer) {
        // Starts at 1 for the hidden field written just below. Five fields are always written and
        // twelve are optional, so the final count ranges from 5 to 17.
        byte numFields = 1;
        int pos = super.writeFields(buffer), fieldLenPos = writeLengthPlaceholder(buffer), skip, count;
        // Each field follows the same steps: a header placeholder for the id, the value, then
        // patchLength with the placeholder position. The counter must then be incremented to
        // match, because readFields loops exactly that many times.
        skip = writeHeaderPlaceholder(buffer, TYPE_HIDDEN);
        Serializer.writeBoolean(hidden, buffer);
        patchLength(buffer, skip);
        if (suspendedExternalMessage != null) {
            skip = writeHeaderPlaceholder(buffer, TYPE_SUSPENDED_EXTERNAL_MESSAGE);
            Serializer.writeString(suspendedExternalMessage, buffer);
            patchLength(buffer, skip);
            numFields++;
        }
        if (suspendedInternalMessage != null) {
            skip = writeHeaderPlaceholder(buffer, TYPE_SUSPENDED_INTERNAL_MESSAGE);
            Serializer.writeString(suspendedInternalMessage, buffer);
            patchLength(buffer, skip);
            numFields++;
        }
        skip = writeHeaderPlaceholder(buffer, TYPE_SUSPENDED);
        Serializer.writeLong(suspendedSince, buffer);
        patchLength(buffer, skip);
        numFields++;
        skip = writeHeaderPlaceholder(buffer, MAGIC_NUMBER);
        Serializer.writeLong(birthday, buffer);
        patchLength(buffer, skip);
        numFields++;
        if (extraEmails != null) {
            skip = writeHeaderPlaceholder(buffer, TYPE_ADDRESSES);
            Serializer.writeInt(extraEmails.length, buffer);
            for (String s : extraEmails) {
                Serializer.writeString(s, buffer);
            }
            patchLength(buffer, skip);
            numFields++;
        }
        if (contacts != null) {
            skip = writeHeaderPlaceholder(buffer, TYPE_CONTACTS);
            contacts.writeTo(buffer);
            patchLength(buffer, skip);
            numFields++;
        }
        if (country != null) {
            skip = writeHeaderPlaceholder(buffer, TYPE_EXTENDED);
            country.writeTo(buffer);
            patchLength(buffer, skip);
            numFields++;
        }
        if (email != null) {
            skip = writeHeaderPlaceholder(buffer, TYPE_CONTACT);
            Serializer.writeString(email, buffer);
            patchLength(buffer, skip);
            numFields++;
        }
        skip = writeHeaderPlaceholder(buffer, TYPE_GENDER);
        Serializer.writeByte(gender, buffer);
        patchLength(buffer, skip);
        numFields++;
        skip = writeHeaderPlaceholder(buffer, TYPE_FLAGS);
        Serializer.writeByte(flags, buffer);
        patchLength(buffer, skip);
        numFields++;
        if (rawName != null) {
            skip = writeHeaderPlaceholder(buffer, TYPE_NAME);
            Serializer.writeString(rawName, buffer);
            patchLength(buffer, skip);
            numFields++;
        }
        if (aliases != null) {
            skip = writeHeaderPlaceholder(buffer, ALIASES);
            Serializer.writeInt(aliases.length, buffer);
            for (String s : aliases) {
                Serializer.writeString(s, buffer);
            }
            patchLength(buffer, skip);
            numFields++;
        }
        if (extraContactEntries != null) {
            skip = writeHeaderPlaceholder(buffer, ALIASES2);
            count = extraContactEntries.size();
            Serializer.writeInt(count, buffer);
            for (Contact c : extraContactEntries) {
                c.writeTo(buffer);
                // count steps down once per element, so the assertion checks that the iteration
                // matched size().
                count--;
            }
            assert count == 0;
            patchLength(buffer, skip);
            numFields++;
        }
        if (this.contactEntries != null) {
            skip = writeHeaderPlaceholder(buffer, TYPE_CONTACT_ENTRIES);
            count = contactEntries.size();
            Serializer.writeInt(count, buffer);
            for (Contact c : contactEntries) {
                c.writeTo(buffer);
                count--;
            }
            assert count == 0;
            patchLength(buffer, skip);
            numFields++;
        }
        if (publicKey != null) {
            skip = writeHeaderPlaceholder(buffer, TYPE_PUBLICKEY);
            publicKey.write(buffer);
            patchLength(buffer, skip);
            numFields++;
        }
        if (name != null) {
            skip = writeHeaderPlaceholder(buffer, TYPE_NAME2);
            name.toBytes(buffer);
            patchLength(buffer, skip);
            numFields++;
        }
        // Called last, once numFields counts every field written above.
        writeFieldGroup(buffer, numFields, fieldLenPos, pos);
        return pos + 1;
    }
}
