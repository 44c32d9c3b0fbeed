package app.access;

public class SlotCodes {
    /** Named children: files and folders without the recycle bin. */
    public static final byte[] CHILDREN = CodeSets.codeSetE;
    /** Files and folders. */
    public static final byte[] DATA_SUBNODES = CodeSets.codeSetD;
}
