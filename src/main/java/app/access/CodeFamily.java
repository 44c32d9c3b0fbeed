/*
 * Enumerates code families, each with an int id used on the wire, an identifier string and an
 * onlyOnePerUser flag; read and write exchange only the id. Identifiers are not unique (DEFAULT
 * and PROMOCODE both use "OTHER"), so only the id tells families apart in a buffer.
 */
package app.access;

import flags.Flags;

import java.nio.ByteBuffer;

public enum CodeFamily {

    /** identifier: "OTHER" **/
    DEFAULT            (false, "OTHER", 0),
    /** identifier: "PURCHASE" **/
    PURCHASE           (false, "PURCHASE", 1),
    /** identifier: "OTHER" **/
    PROMOCODE          (false, "OTHER", 2),
    /** identifier: "GIFTCARD_2010" **/
    GIFTCARD           (false, "GIFTCARD_2010", 3),
    /** identifier: "ETH_2010" **/
    ETH                (true, "ETH_2010", 4),
    NEPTUN             (true, "NEPTUN_2010", 5),
    LACIE_SERIAL       (true, "LACIE_SERIAL", 6),
    FHNWCODE_STUDENT   (true, "FHNW_STUDENT", 7),
    FHNWCODE_EMPLOYEE  (true, "FHNW_EMPLOYEE", 8),
    SCHOOL_OF_VISUAL_ARTS(false, "SCHOOL_OF_VISUAL_ARTS", 9),
    RESELLER_CARD      (false, "RESELLER_CARD", 10),
    CLOUDBOX           (false, "CLOUDBOX", 11),
    DEMO_CARD          (false, "DEMO_CARD", 12),
    AKBS_EMPLOYEE      (true, "AKBS_EMPLOYEE", 13),
    AKBS_STUDENT       (true, "AKBS_STUDENT", 14),
    EKNIFE             (false, "EKNIFE", 15),
    FACHLEHRER         (false, "FACHLEHRER", 16),
    UNKNOWN            (false, "UNKNOWN", 17),
    HSG                (false, "HSG", 18),
    LACIE_USB_SERIALS  (false, "LACIE_USB_SERIALS", 19),
    EWZ                (false, "EWZ", 20),
    BGC_JENA           (false, "BGC_JENA", 21),
    UNUSED_4            (false, "UNUSED_4", 22),
    UNUSED_5           (false, "UNUSED_5", 23),
    IPT                (false, "IPT", 24),
    LANLADEX_EMPLOYEE     (false, "LANLADEX_EMPLOYEE", 25);

    private boolean onlyOnePerUser;

    private String identifier;

    private int id;

    CodeFamily(boolean b, String identifier, int id) {
        this.onlyOnePerUser = b;
        this.identifier = identifier;
        this.id = id;
    }

    /**
     * Reads a four-byte int and returns the first constant with that id by a linear scan; for
     * example, id 5 yields NEPTUN. An id that no constant has throws when Flags.verbose is set and
     * otherwise becomes UNKNOWN, so the read id is lost and writing it back sends 17.
     */
    public static CodeFamily read(final ByteBuffer b) {
        final int id = b.getInt();
        for (CodeFamily family : values()) {
            if (family.id == id) {
                return family;
            }
        }
        if (Flags.verbose) {
            throw new RuntimeException("@jdoe Read unknown code family: " + id);
        } else {
            return UNKNOWN;
        }
    }

    /**
     * Writes the id rather than the ordinal, so the constants can be reordered without changing
     * the wire format as long as each keeps its id.
     */
    public final void write(final ByteBuffer b) {
        b.putInt(id);
    }

    @Override
    public String toString() {
        return "ECodeFamily{" +
                "onlyOnePerUser=" + onlyOnePerUser +
                ", identifier='" + identifier + '\'' +
                ", id=" + id +
                "} ";
    }
}
