package app.access;

import sys.ArrayUtils;

public interface CodeSets {
    byte[] codeSetA = new byte[]{15, 16, 17, 25, 26, 27};
    byte[] codeSetB = new byte[]{15, 26, 29};
    byte[] codeSetC = new byte[]{12, 13, 14, 12, 36};
    byte[] codeSetD = new byte[]{18, 15, 16, 17, 25, 26, 27};
    /**
     * Derived from codeSetD once, when the interface is initialized.
     */
    byte[] codeSetE = ArrayUtils.removeEscapeBytes(codeSetD);
    byte[] codeSetF = new byte[]{18, 15, 16, 17, 12, 13, 14, 12, 36, 35, 11, 25, 26, 27, 20, 38};
    byte[] codeSetG = new byte[]{11, 12, 13, 14, 12, 36, 20, 35};
    byte[] codeSetH = new byte[]{53, 54, 52, 51};
    byte[] codeSetI = new byte[]{53, 54, 52, 51};
    byte[] codeSetJ = new byte[]{15, 26, 16, 17};
    byte[] codeSetK = new byte[]{18, 15, 16, 17, 12, 13, 14, 12, 36, 35, 11, 25, 26, 20, 38};
    /**
     * The same array object as codeSetK, so the two always hold identical values.
     */
    byte[] codeSetL = codeSetK;
    byte[] codeSetM = new byte[]{11, 14, 12, 36, 35, 20};
    byte[] codeSetN = new byte[]{11, 12, 13, 14, 12, 36, 35, 15, 25, 16, 17, 1, 27, 26, 29, 20, 38};
    byte[] codeSetO = new byte[]{1, 13, 14, 12, 36, 35, 16, 11, 27, 29, 20, 38};
    byte[] codeSetP = new byte[]{53, 54, 52, 51, 23, 47};
    byte[] codeSetQ = new byte[]{55, 56, 57};
    byte[] codeSetR = new byte[]{56, 57};
    byte[] codeSetS = new byte[]{55, 56, 57, 30};
    byte[] codeSetT = new byte[]{55, 56, 57, 30, 26};
    byte[] codeSetU = new byte[]{55};
    byte[] codeSetV = new byte[]{27, 25, 16};
    byte[] codeSetW = new byte[]{11, 12, 13, 35, 36};

    /** Child types a folder lists when no types are given (as ElementKey.orEmptyBytes). */
    byte[] defaultTypes = codeSetF;
    byte[] DEFAULT_FILTER = codeSetF;
    /** Children kept in a journal's children array: all but the staged bin link (27). */
    byte[] childTypes = codeSetK;
    byte[] countedTypes = codeSetK;
    /** Files (18) and folder types: what a tree walk, load or child count visits. */
    byte[] CHILD_TYPES = codeSetD;
    byte[] loadableTypeCodes = codeSetD;
    byte[] matchCodes = codeSetD;
    byte[] releaseSet = codeSetD;
    /** Folder types. */
    byte[] FOLDER_TYPES = codeSetA;
    byte FOLDER = 15;
    /** Named descendants: files and folders without the recycle bin. */
    byte[] descendants = codeSetE;
    /** Thumbnail slots (sizes 54, 53, 51 as the generator writes them, and 52). */
    byte[] ITEM = codeSetH;
    byte[] attachmentTypes = codeSetH;
    byte[] CONTENT_SLOTS = codeSetH;
    byte[] CONTENT_SLOT_CODES = codeSetH;
    byte[] KEPT_TYPES = codeSetH;
    byte TAG = 53;
    /** Every slot type of an entry: thumbnails, its filter record (23) and name index (47). */
    byte[] ALL_TYPES = codeSetP;
    byte[] DEPENDENCIES = codeSetP;
    /** Links to a file (ChildLink keys). */
    byte[] LINKS = new byte[]{19};
    byte[] LINK_TYPES = LINKS;
    /** Group spaces: missing ones are not dropped from a folder. */
    byte[] UNTRACKED_TYPES = codeSetC;
    byte[] LINKED_TYPES = codeSetC;
    byte[] LOCKABLE = codeSetG;
    /** User accounts; RoleMemberRemoveRule adds type 14 beside them. */
    byte[] TARGET_TYPES = new byte[]{11};
    /** Keys that can hold children (as OwnerElementKey.isSupported). */
    byte[] POST_SOURCES = codeSetN;
    byte[] supportedItemTypes = codeSetN;
}
