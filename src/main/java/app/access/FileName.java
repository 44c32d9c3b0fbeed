/*
 * Wraps a file name string that passes isValid: 1 to 1024 characters and no slash or backslash.
 * fromString and fromBuffer intern instances in a weak-value cache keyed by the string. Equality,
 * hashing and ordering all go through a lazily built collation key, so names the English collator
 * treats as equal are equal here. Instances serialize as version byte 1 followed by the string.
 * Static and instance helpers build portable, sanitized, normalized and versioned variants, each
 * returned through fromString.
 */
package app.access;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.CollationKey;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Pattern;
import app.codec2.Serializer;
import app.common.BufferWriter;
import app.resources.Locales;
import app.cache.WeakValueCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import protocol.BaseRuntimeException;
import protocol.InvalidFileNameException;

public class FileName implements BufferWriter, Comparable {


    /**
     * The raw Comparable cast means comparing against anything but a FileName throws
     * ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        return compareKeys((FileName) o);
    }

    /**
     * Shared by every instance and installed through setNormalizer; normalize logs an error while
     * it is unset.
     */
    private static Normalizer2 normalizer;
    /**
     * Gates the version check in the buffer constructor, which runs only when assertions are
     * enabled.
     */
    private static final boolean assertionsDisabled = !FileName.class.desiredAssertionStatus();
    private static final Logger log = LoggerFactory.getLogger(FileName.class);
    // several collators; each name uses the one picked by its hash
    private static final Collator[] collators = new Collator[16];
    /**
     * isValid rejects any name containing one of these.
     */
    public static final char[] separators = "/\\".toCharArray();
    /**
     * Only isPortable, sanitized and describeIllegal check these; isValid accepts names that
     * contain them.
     */
    public static final char[] illegalChars = "|?*<\":>\r\n\t".toCharArray();
    /**
     * Built by the private constructor, which skips validation, so this holds an empty name that
     * isValid would reject.
     */
    public static final FileName EMPTY = new FileName();
    public static final FileName NOT_FOUND = trusted("Name not found");
    /** The name a group room answers for itself. */
    public static final FileName GROUP = trusted("Group");
    private static final Pattern partPattern;
    private static final WeakValueCache<String, FileName> cache;

    static {
        // Decomposition mode 1 is Collator.CANONICAL_DECOMPOSITION, so canonically equivalent
        // accented forms yield equal keys; all sixteen collators are set up identically.
        for (int i = 0; i < collators.length; i++) {
            collators[i] = Collator.getInstance(Locale.ENGLISH);
            collators[i].setDecomposition(1);
        }

        // Matches a ".part_" suffix with one or two digits, e.g. "movie.mkv.part_7"; isTemporary
        // uses it.
        partPattern = Pattern.compile("\\.part_\\d\\d?$");
        // Every read and write of the cache synchronizes on the cache object itself.
        cache = new WeakValueCache<>(100);
    }

    /**
     * Built on first use by getCollationKey and kept for the instance's lifetime.
     */
    private CollationKey collationKey;
    /**
     * Package-visible so subclasses such as RestrictedName can read the raw string.
     */
    final String name;

    private FileName() {
        this.name = "";
    }

    /**
     * Validates but does not consult the cache, so the result is a fresh instance.
     */
    public FileName(String name) throws InvalidFileNameException {
        if (!isValid(name)) {
            throw new InvalidFileNameException(name);
        } else {
            this.name = name;
        }
    }

    /**
     * Reads no validation: a decoded name is accepted as stored.
     */
    protected FileName(ByteBuffer buf) {
        byte version = buf.get();
        if (!assertionsDisabled && version != 1) {
            throw new AssertionError("encountered version " + version + " instead of expected " + 1);
        } else {
            this.name = Serializer.readString(buf);
        }
    }

    public static void setNormalizer(Normalizer2 n) {
        normalizer = n;
    }

    /**
     * Returns the cached instance for the decoded string if one exists, otherwise caches the
     * decoded one, so decoded and fromString names share identity.
     */
    public static FileName fromBuffer(ByteBuffer buf) {
        FileName n = new FileName(buf);
        synchronized (cache) {
            FileName result = cache.get(n.name);
            if (result == null) {
                cache.put(n.name, n);
                result = n;
            }
            return result;
        }
    }

    public static FileName fromString(String name) throws InvalidFileNameException {
        if (!isValid(name)) {
            throw new InvalidFileNameException(name);
        } else {
            synchronized (cache) {
                FileName n = cache.get(name);
                if (n == null) {
                    n = new FileName(name);
                    cache.put(name, n);
                }
                return n;
            }
        }
    }

    /**
     * The IOException is only there so the log carries a stack trace; with no normalizer the input
     * comes back unchanged.
     */
    public static String normalize(String in) {
        if (normalizer == null) {
            log.error("normalizer must not be null", new IOException());
        }

        // without a normalizer the name is returned unchanged
        if (!(normalizer == null? true : normalizer.isNormalized(in))) {
            in = normalizer.normalize(in);
        }

        return in;
    }

    /**
     * Truncates to 1024 characters and turns separators into spaces but keeps illegalChars; e.g.
     * "a/b" becomes "a b", and null or empty input becomes "Empty".
     */
    public static FileName sanitize(String str) {
        try {
            if (str != null && str.length() != 0) {
                if (str.length() > 1024) {
                    str = str.substring(0, 1024);
                }

                char[] e = separators;
                int len = e.length;

                for (int result = 0; result < len; result++) {
                    char c = e[result];
                    str = str.replace(c, ' ');
                }

                if (!isValid(str)) {
                    str = "Empty";
                }
            } else {
                str = "Empty";
            }

            return fromString(str);
        } catch (InvalidFileNameException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Lists each offending character once, illegalChars first and then separators, with no
     * delimiter, spelling out newline, tab and carriage return; e.g. "a:b\n" gives ": newline ".
     */
    public static String describeIllegal(String name) {
        ArrayList chars = new ArrayList();
        char[] set = illegalChars;
        int count = set.length;

        char[] arr;
        int idx;
        char c;
        for (idx = 0; idx < count; ++idx) {
            arr = set;
            c = arr[idx];
            if (name.indexOf(c) >= 0) {
                chars.add(String.valueOf(c));
            }
        }

        set = separators;
        count = set.length;


        int i;
        for (idx = 0; idx < count; ++idx) {
            arr = set;
            c = arr[idx];
            if (name.indexOf(c) >= 0) {
                chars.add(String.valueOf(c));
            }
        }

        for (i = 0; i < chars.size(); ++i) {
            if (((String) chars.get(i)).equals("\n")) {
                chars.set(i, " newline ");
            } else if (((String) chars.get(i)).equals("\t")) {
                chars.set(i, " tab ");
            } else if (((String) chars.get(i)).equals("\r")) {
                chars.set(i, " carriage return ");
            }
        }

        String result = "";
        String part;
        // The update clause appends each part after the body reads it.
        for (Iterator it = chars.iterator(); it.hasNext(); result = new StringBuilder(String.valueOf(result)).append(part).toString()) {
            part = (String) it.next();
        }


        return result;
    }

    /**
     * Only length and separators are checked, so control and other illegal characters pass.
     */
    public static boolean isValid(String name) {
        if (name != null && name.length() != 0 && name.length() <= 1024) {
            char[] seps = separators;

            for (char sep : seps) {
                if(name.indexOf(sep)>-1)return false;
            }

        }
        else return false;
        return true;
    }

    /**
     * Stricter than isValid: also rejects illegalChars, a leading or trailing space and a trailing
     * dot, e.g. "report." fails.
     */
    public static boolean isPortable(String name) {
        if (isValid(name)) {
            char[] chars = illegalChars;

            char sep;
            for (char ch : chars) {
                sep = ch;
                if (name.indexOf(sep) >= 0) {
                    return false;
                }
            }
            return !name.startsWith(" ") && !name.endsWith(" ") && !name.endsWith(".");
        }

        return false;
    }

    /**
     * Unlike sanitize, also replaces illegalChars, trims and strips trailing dots; e.g. " a:b . "
     * becomes "a b", and "..." ends empty and becomes "Empty".
     */
    public final FileName sanitized() {
        try {
            String e = this.name;
            if (e != null && e.length() != 0) {
                if (e.length() > 1024) {
                    e = e.substring(0, 1024);
                }

                char[] result = illegalChars;
                int len = result.length;



                int idx;
                for (idx = 0; idx < len; ++idx) {
                    char c = result[idx];
                    e = e.replace(c, ' ');
                }

                result = separators;
                len = result.length;



                for (idx = 0; idx < len; ++idx) {
                    char c = result[idx];
                    e = e.replace(c, ' ');
                }

                e = e.trim();

                while (e.endsWith(".")) {
                    e = e.substring(0, e.length() - 1).trim();
                }

                if (!isValid(e)) {
                    e = "Empty";
                }
            } else {
                e = "Empty";
            }

            return fromString(e);
        } catch (InvalidFileNameException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Must match toBytes: one version byte plus the string as Serializer encodes it.
     */
    public final int encodedSize() {
        return 1 + Serializer.encodedLength(this.name);
    }

    @Override
    public void toBytes(ByteBuffer buf) {
        // Version 1 is what the buffer constructor asserts on read.
        buf.put((byte) 1);
        Serializer.writeString(this.name, buf);
    }

    /**
     * 46 is '.'; an index of 0 or less means no dot or only a leading one, so ".bashrc" keeps its
     * whole name and "a.tar.gz" gives "a.tar".
     */
    public final String stem() {
        int index = this.name.lastIndexOf(46);
        return index <= 0 ? this.name : this.name.substring(0, index);
    }

    /**
     * "a.tar.gz" gives "gz"; ".bashrc" and "README" give "".
     */
    public final String extension() {
        int index = this.name.lastIndexOf(46);
        return index <= 0 ? "" : this.name.substring(index + 1);
    }

    /**
     * Produces the "(n)" form, e.g. "doc.txt" becomes "doc(1).txt".
     */
    public FileName nextVersion() {
        try {
            return fromString(this.incrementName("(", ")"));
        } catch (InvalidFileNameException ex) {
            throw new BaseRuntimeException(ex);
        }
    }

    /**
     * Splits off the extension, then bumps a trailing preVersion+number+postVersion marker or
     * appends number 1. With "(" and ")": "doc(2).txt" gives "doc(3).txt"; "doc(x).txt" fails to
     * parse and gives "doc(x)(1).txt".
     */
    protected String incrementName(String preVersion, String postVersion) {
        int extensionIndex = this.name.lastIndexOf(46);
        String extension;
        if (extensionIndex <= 0) {
            extension = "";
        } else {
            extension = this.name.substring(extensionIndex);
        }

        String ext = this.name.substring(0, this.name.length() - extension.length());
        String newName = new StringBuilder(String.valueOf(preVersion)).append(1).append(postVersion).toString();
        // With an empty postVersion this test always passes, so the search relies on
        // lastIndexOf(preVersion).
        if (ext.endsWith(postVersion)) {
            int versionStartIndex = ext.lastIndexOf(preVersion);
            if (versionStartIndex != -1) {
                try {
                    int e = Integer.parseInt(ext.substring(versionStartIndex + preVersion.length(), ext.length() - postVersion.length()));
                    ext = ext.substring(0, versionStartIndex);
                    newName = new StringBuilder(String.valueOf(preVersion)).append(e + 1).append(postVersion).toString();
                } catch (NumberFormatException ignored) {
                }
            }
        }

        String n1 = new StringBuilder(String.valueOf(ext)).append(newName).append(extension).toString();
        if (n1.length() <= 1024) {
            return n1;
        } else {
            // shorten the base so that the result stays within the length limit
            ext = ext.substring(0, ext.length() - newName.length());
            // Because the original name fits in 1024, cutting the marker's length from the base
            // brings the result back within the limit, e.g. 1024 plus one becomes 1021.
            n1 = new StringBuilder(String.valueOf(ext)).append(newName).append(extension).toString();
            return n1;
        }
    }


    public String toString() {
        return this.name;
    }

    /**
     * A null argument yields -1, placing this name before null.
     */
    public final int compareKeys(FileName o) {
        return o == null ? -1 : this.getCollationKey().compareTo(o.getCollationKey());
    }

    /**
     * Derived from the collation key, so it agrees with equals.
     */
    @Override
    public int hashCode() {
        return this.getCollationKey().hashCode();
    }

    /**
     * Unlike hashCode, this hashes the lowercased raw string, so collation-equal names may still
     * hash differently here.
     */
    public final int caseInsensitiveHash() {
        return this.name.toLowerCase(Locales.DEFAULT_LOCALE).hashCode();
    }

    /**
     * Any non-null object that is not a FileName makes this throw instead of returning false,
     * which matters for mixed-type collections.
     */
    public boolean equals(Object o) {
        boolean result;
        if (o instanceof FileName) {
            result = this.getCollationKey().equals(((FileName) o).getCollationKey());
        } else {
            if (o == null) {
                result = false;
            } else {
                throw new RuntimeException("Cannot compare to " + o + " of class " + o.getClass().getName());
            }
        }

        return result;
    }

    /**
     * The collator index is the absolute string hash modulo 16, e.g. a hash of 35 picks collator
     * 3.
     */
    public final CollationKey getCollationKey() {
        if (this.collationKey == null) {
            String s = this.name;
            int index = Math.abs(s.hashCode()) % collators.length;
            this.collationKey = collators[index].getCollationKey(s);
        }

        return this.collationKey;
    }

    /**
     * getName, getText, getValue, toPath and getPath all return the raw string.
     */
    public final String getName() {
        return this.name;
    }

    public final String getText() {
        return this.name;
    }

    public final String getValue() {
        return this.name;
    }

    public final String getExtension() {
        return extension();
    }

    /**
     * Goes through fromBuffer, so the result is interned.
     */
    public static FileName read(ByteBuffer buf) {
        return fromBuffer(buf);
    }

    /**
     * Matches the lowercased name against editor, lock and partial-download patterns, e.g.
     * "~$doc", "notes.swp", "(copy)", "a.temp", "x.part_3" or a ".fuse_hidden" prefix.
     */
    public final boolean isTemporary() {
        String tmpName = this.name.toLowerCase();
        String lcName = tmpName.toLowerCase();
        boolean isTmp = lcName.endsWith(".tmp") || lcName.startsWith("._") || lcName.startsWith("~") || lcName.startsWith(".~") || lcName.endsWith("~") || lcName.endsWith(".swp") || lcName.startsWith("(") && lcName.endsWith(")") || lcName.contains("~.") || lcName.contains("(autosaved)") || lcName.startsWith(".temp") || lcName.endsWith(".temp");
        return (isTmp ? true : tmpName.startsWith(".fuse_hidden")) || partPattern.matcher(tmpName).find();
    }

    /**
     * Throws unchecked if the normalized string fails isValid; the result is interned.
     */
    public final FileName normalized() {
        try {
            return fromString(normalize(this.name));
        } catch (InvalidFileNameException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Still validates, but an invalid name throws unchecked instead of InvalidFileNameException.
     */
    public static FileName trusted(String name) {
        try {
            // Bypasses the cache, so each call returns a new instance.
            return new FileName(name);
        } catch (InvalidFileNameException ex) {
            throw new RuntimeException(ex);
        }
    }

    /** The name as a path string, for opening it below a folder. */
    public final String toPath() {
        return this.name;
    }

    public final String getPath() {
        return this.name;
    }
}
