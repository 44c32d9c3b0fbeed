/*
 * Keeps folder keys in parallel with case-insensitive hashes of their names. addFolder keeps ids
 * sorted ascending and each folder present at most once. writeTo and read use a version byte 1, a
 * short count, and then key and hash pairs, so the order survives a round trip.
 */
package app.metadata;

import app.access.ElementKey;
import app.access.FileName;

import protocol.BaseRuntimeException;

import sys.ArrayUtils;

import java.nio.ByteBuffer;

public class FolderIndex implements Cloneable {

    private ElementKey[] folders;
    private int[] ids;

    @Override
    public Object clone() {
	return this.copy();
    }

    public FolderIndex(FileName name, ElementKey key) {
	folders = new ElementKey[] { key };
	ids = new int[] { name.caseInsensitiveHash() };
    }


    private FolderIndex(ByteBuffer in) {
	byte version = in.get();
	assert (version == 1);
	short n = in.getShort();

	folders = new ElementKey[n];
	ids = new int[n];

	for (int i = 0; i < n; i++) {
	    folders[i] = ElementKey.read(in);
	    ids[i] = in.getInt();
	}

    }

    public final ElementKey[] getFolders() {
        return folders;
    }
    
 
    public final void addFolder(ElementKey folder, FileName name) {
	removeFolder(folder);
	assert(ArrayUtils.indexOfElement(folders, folder)==-1);
	// binarySearch needs ids sorted and returns -(insertion point)-1 when the hash is absent. For
	// ids [3, 9] and hash 5 it returns -2, which gives idx 1 and ids [3, 5, 9]. An equal hash gets
	// the new entry inserted at the found index.
	int idx = java.util.Arrays.binarySearch(ids, name.caseInsensitiveHash());
	if (idx<0)
	    idx = -idx-1;
	ids = ArrayUtils.insertInt(ids, name.caseInsensitiveHash(),idx);
	folders = ArrayUtils.insertAt(folders, folder, idx, new ElementKey[folders.length+1]);
    }

    public final void removeFolder(ElementKey folder) {
	  int pos = ArrayUtils.indexOfElement(folders, folder);
	    if(pos>=0){
		ids = ArrayUtils.removeIntAt(ids, pos);
		folders = ArrayUtils.removeAt(folders, pos, new ElementKey[folders.length-1]);
	    }
    }


    public final boolean isEmpty() {
	return folders.length == 0;
    }

    public final FolderIndex copy() {
	FolderIndex fi;
	try {
	    // Object.clone copies the field references, so the copy starts with the same two arrays.
	    fi = (FolderIndex) super.clone();
	} catch (CloneNotSupportedException e) {
	    throw new BaseRuntimeException(e);
	}
	return fi;
    }

    public final void writeTo(ByteBuffer out) {
	out.put((byte) 1);

	assert (folders.length <= Short.MAX_VALUE);
	out.putShort((short) folders.length);

	for (int i = 0; i < folders.length; i++) {
	    folders[i].write(out);
	    out.putInt(ids[i]);
	}
    }

    public static FolderIndex read(ByteBuffer in) {
	return new FolderIndex(in);
    }

    @Override
    public String toString() {
	return FolderIndex.class.getSimpleName() + "(folders: " + folders.length
		+ ")";
    }
}
