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

}
