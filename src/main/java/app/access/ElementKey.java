/*
 * Identifies an element by a cluster value, a partition value and a type byte. Equality needs all
 * three, but hashCode, compareKeys, toSortKey and getPartitionKey use only the two ints, so keys
 * differing only in type hash, sort and partition alike. Keys travel as nine bytes (type,
 * partition, cluster) through write and read, or as text "[cluster,partition,type]" through
 * formatKey and parse. The is* and matches* checks test the type byte against single codes or
 * CodeSets arrays, where an argument code of 32 matches any key.
 */
package app.access;

import app.codec2.Serializer;
import app.common.PartitionKeyed;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.StringTokenizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import sys.ArrayUtils;

public class ElementKey implements PartitionKeyed, Serializable, Comparable
{
    private static final Logger log = LoggerFactory.getLogger(ElementKey.class);

    /**
     * Throws ClassCastException for anything that is not an ElementKey. A result of 0 does not
     * imply equals because the type is ignored: ROOT_SUB_KEY against SHARED_KEY gives 0.
     */
    @Override
    public int compareTo(Object obj)
    {
        return compareKeys((ElementKey) obj);
    }

    /**
     * Takes cluster before partition, the opposite of the order used by write and toKeyString.
     */
    public ElementKey(int clusterValue, int partitionValue, byte typeCode)
    {
        this.partitionValue = partitionValue;
        this.clusterValue = clusterValue;
        this.typeCode = typeCode;
    }

    public final byte getTypeCode()
    {
        return typeCode;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof ElementKey)
        {
            final ElementKey key = (ElementKey) obj;
            return key.clusterValue == clusterValue && key.partitionValue == partitionValue && key.typeCode == typeCode;
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Leaves typeCode out, which stays consistent with equals; ROOT_KEY and LINK_KEY share the
        // hash (-7 << 16) ^ 1.
        return (partitionValue << 16) ^ clusterValue;
    }

    public final int getClusterValue()
    {
        return clusterValue;
    }

    /**
     * Package-private so FlaggedElementKey can copy these fields from another key.
     */
    final int partitionValue;

    final int clusterValue;

    final byte typeCode;

    public final static ElementKey FIRST_KEY = new ElementKey(1, -9, (byte)34);

    public final static ElementKey EMPTY_KEY = new ElementKey(0, -7, (byte)11);

    public final static ElementKey ROOT_KEY = new ElementKey(1, -7, (byte) 0);

    public final static ElementKey ROOT_SUB_KEY = new ElementKey(2, -7, (byte) 0);

    public final static ElementKey SHARED_KEY = new ElementKey(2, -7, (byte)11);

    public final static ElementKey OWNER_KEY = new ElementKey(3, -7, (byte)1);

    public final static ElementKey GROUP_KEY = new ElementKey(8, -7, (byte)11);

    public final static ElementKey PUBLIC_KEY = new ElementKey(10, -7, (byte)33);

    public final static ElementKey SYSTEM_KEY = new ElementKey(-8, -8, (byte)33);

    public final static ElementKey LINK_KEY = new ElementKey(1, -7, (byte)13);

    /**
     * parse yields cluster 7575, partition 16526, type 13.
     */
    public final static ElementKey LEGACY_KEY_K = parse("7575,16526,13");

    public final static ElementKey LEGACY_KEY_L = parse("40735,16359,12");

    public final static ElementKey LEGACY_KEY_M = parse("16996,17730,13");

    public final static ElementKey PREVIEW_KEY_N = new ElementKey(81, 72332, (byte)13);

    public final static ElementKey PREVIEW_KEY_O = new ElementKey(112, 4672, (byte)13);

    public final static ElementKey PREVIEW_KEY_P = new ElementKey(493, 31031, (byte)13);

    public final static ElementKey PREVIEW_KEY_Q = new ElementKey(2741, 17760, (byte)13);

    /**
     * isExtraType and isRestrictedKey test membership in this array.
     */
    public final static ElementKey[] SPECIAL_KEYS = new ElementKey[] { PREVIEW_KEY_O, PREVIEW_KEY_N, PREVIEW_KEY_P,
            PREVIEW_KEY_Q };

    public final static ElementKey SPECIAL_KEY_S = parse("41,2,11");

    public final static ElementKey SPECIAL_KEY_T = parse("13,266267,11");

    public final static ElementKey SPECIAL_KEY_U = parse("1,202910,11");

    public final static ElementKey ANON_KEY_V = new ElementKey(0, -11, (byte)20);

    public final static ElementKey ANON_KEY_W = new ElementKey(1, -11, (byte)20);

    public final static ElementKey TYPED_KEY_X = new ElementKey(1, -8, (byte)11);

    public final static ElementKey TYPED_KEY_Y = new ElementKey(2, -8, (byte)11);

    public final static ElementKey TYPED_KEY_Z = new ElementKey(3, -8, (byte)11);

    public final static ElementKey TYPED_KEY_A = new ElementKey(4, -8, (byte)13);

    public final static ElementKey TYPED_KEY_B = new ElementKey(5, -8, (byte)11);

    public final static ElementKey TYPED_KEY_C = new ElementKey(6, -8, (byte)35);

    public final String formatKey()
    {
        // ROOT_KEY formats as "[1,-7,0]", which parse reads back.
        return "[" + new StringBuilder(Integer.toString(clusterValue)).append(",").append(partitionValue).append(",")
                .append(typeCode)
                .toString()
                + "]";
    }

    @Override
    public String toString()
    {
        return formatKey();
    }

    public static ElementKey parse(String key)
    {
        // Brackets, commas, spaces and the other listed characters all separate tokens, so
        // "[1,-7,0]" and "1 -7 0" both parse. Tokens after the third are ignored. A missing token
        // throws NoSuchElementException; a non-number, or a type outside -128..127, throws
        // NumberFormatException.
        final StringTokenizer tk = new StringTokenizer(key, "[], :;(){}");
        int cluster = Integer.parseInt(tk.nextToken());
        int partition = Integer.parseInt(tk.nextToken());
        byte type = Byte.parseByte(tk.nextToken());
        return new ElementKey(cluster, partition, type);
    }

    public final String toKeyString()
    {
        // Gives partition then cluster with no type, for example "-7_1" for both ROOT_KEY and
        // LINK_KEY.
        return new StringBuilder(Integer.toString(partitionValue)).append("_").append(clusterValue).toString();
    }

    public final void write(ByteBuffer to)
    {
        // Nine bytes in the order read expects: type, partition, cluster.
        to.put(typeCode);
        to.putInt(partitionValue);
        to.putInt(clusterValue);
    }
    
    public final int compareKeys(ElementKey other)
    {
        int a = partitionValue - other.partitionValue;
        if (a == 0)
        {
            return  clusterValue - other.clusterValue;
        }
        return a;
    }

    /** Reads a key; an out-of-range type code is logged but still accepted. */
    public static ElementKey read(ByteBuffer from)
    {
        byte type = from.get();
        // Type codes from -5 to 100 pass without a warning.
        if (type < -5 || type > 100)
        {
            log.warn("Found invalid elementkey "+type+" in "+Serializer.dump(from));
        }
        int partition = from.getInt();
        int cluster = from.getInt();
        return new ElementKey(cluster, partition, type);
    }

    /** Type 32 matches every key. */
    public final boolean matchesType(byte type)
    {
        return typeCode == type || type == 32;
    }

    public final boolean matchesType(byte[] types)
    {
        return matchesAnyType(types);
    }

    public final boolean matchesAnyType(byte... type)
    {
        // An empty list matches nothing, while a 32 anywhere in the list matches every key.
        for (byte c : type)
        {
            if (matchesType(c))
            {
                return true;
            }
        }
        return false;
    }

    public final boolean isSpecialPartition()
    {
        return partitionValue == -8;
    }

    public final long toSortKey()
    {
        // Partition fills the high 32 bits. Subtracting Integer.MIN_VALUE shifts the cluster into
        // 0..2^32-1, so the OR cannot sign-extend into the high half, and long order then matches
        // compareKeys. Example: cluster -1 becomes 2147483647 and cluster 0 becomes 2147483648.
        return (((long) partitionValue) << 32) | (((long) clusterValue) - Integer.MIN_VALUE);
    }

    public final boolean isNotPrivateType()
    {
        // True when the type matches no code in CodeSets.codeSetI.
        return !matchesAnyType(CodeSets.codeSetI);
    }

    public final boolean isTypeP()
    {
        return matchesAnyType(CodeSets.codeSetP);
    }

    public final boolean isTypeN()
    {
        return matchesAnyType(CodeSets.codeSetN);
    }

    public final boolean isTypeG()
    {
        return matchesAnyType(CodeSets.codeSetG);
    }
    
    public final boolean isTypeC()
    {
        return matchesAnyType(CodeSets.codeSetC);
    }
    
    @Deprecated
    public final boolean isLegacyType()
    {
        return typeCode == 14;
    }

    public final boolean isType12()
    {
        return typeCode == 12;
    }

    public final boolean isType36()
    {
        return typeCode == 36;
    }

    public final boolean isType35()
    {
        return typeCode == 35;
    }
    
    public final boolean isType18()
    {
        return typeCode == 18;
    }
    
    public final boolean isType11()
    {
        return (typeCode == 11);
    }
    
    public final boolean isType20()
    {
        return (typeCode == 20);
    }

    public final boolean isDefaultKey()
    {
        // Compares all three parts, so ROOT_SUB_KEY, which shares cluster and partition with
        // SHARED_KEY, is not the default.
        return equals(SHARED_KEY);
    }
    
    public final boolean isType19()
    {
        return typeCode == 19;
    }
    
    public final boolean isExtraType()
    {
        // A type-13 key counts as extra unless it is one of SPECIAL_KEYS. Those keys count as
        // restricted instead, together with every type-12 key.
        return (typeCode == 13 && !ArrayUtils.containsElement(SPECIAL_KEYS, this));
    }

    public final boolean isRestrictedKey()
    {
        return (typeCode == 12
                || ArrayUtils.containsElement(ElementKey.SPECIAL_KEYS, this));
    }

    public final boolean isTypeK()
    {
        return matchesAnyType(CodeSets.codeSetK);
    }

    /** A pseudo-hash of the key, used for partitioning. */
    @Override
    public final short getPartitionKey()
    {
        // Checked only when assertions are enabled; otherwise any key is hashed.
        assert isTypeG() || typeCode == -1 : this + " is not partitioningKeyable";
        // Mixes both ints with a multiply and an xor, repeats the step, then folds the high 16
        // bits into the low ones before truncating to short. The type byte takes no part.
        int result = clusterValue * 1372819921 ^ (0xe76dd87f) ^ partitionValue;
        result = (result * 1372819921) ^ (0xe76dd87f);
        return (short) (result ^ (result >> 16));
    }

    public final boolean coversKey(ElementKey other)
    {
        // A type-11 key also covers any key whose type is in codeSetC; every other key covers only
        // an equal key.
        return other.equals(this) || (isType11() && other.matchesAnyType(CodeSets.codeSetC));
    }

    /** Files and folders carry a name of their own; the recycle bin and other keys do not. */
    public final boolean isNamed()
    {
        return matchesAnyType(CodeSets.codeSetE);
    }

    /** The top-level favorites folder (type 16) keeps its fixed name. */
    public final boolean isInaccessible()
    {
        return typeCode == 16;
    }

    /** A space key (user, group or anonymous root) whose type is lockable (codeSetG). */
    public final boolean isActive()
    {
        return matchesAnyType(CodeSets.LOCKABLE);
    }

    /** A user account key (type 11), which administers its own space. */
    public final boolean isAdmin()
    {
        return matchesAnyType(CodeSets.TARGET_TYPES);
    }

    /** A group space key (codeSetC), where a post's creator differs from the space. */
    public final boolean isPrimary()
    {
        return matchesAnyType(CodeSets.UNTRACKED_TYPES);
    }

    public final boolean isTypeY()
    {
        return matchesAnyType(CodeSets.codeSetD);
    }
    
    /**
     * writeTo, readFrom, fromBuffer and the getType, typeCode, isType and isAnyType accessors
     * below only delegate to the methods above.
     */
    public final void writeTo(ByteBuffer to)
    {
        write(to);
    }

    public static ElementKey readFrom(ByteBuffer from)
    {
        return read(from);
    }

    public static ElementKey fromBuffer(ByteBuffer from)
    {
        return read(from);
    }

    public final byte getType()
    {
        return typeCode;
    }

    public final byte typeCode()
    {
        return typeCode;
    }

    public final boolean isType(byte type)
    {
        return matchesType(type);
    }

    public final boolean isAnyType(byte... type)
    {
        return matchesAnyType(type);
    }

    public static byte[] orEmptyBytes(byte[] source)
    {
        // Null and empty input both return CodeSets.codeSetF.
        return (source == null || source.length == 0) ? CodeSets.codeSetF : source;
    }
}
