package app.metadata;

import app.entity2.ContentRef;

import app.codec2.Serializer;

import app.serial.reader.BaseMessage;

import blobs.Piece;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import store.content.Content;
import store.content.ReferenceContent;

import sys.ArrayUtils;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Stores content references together with a timestamp for each of them.
 * 
 */
public class ChunkSet extends BaseMessage implements Cloneable {

    static final boolean assertionsDisabled = !ChunkSet.class
	    .desiredAssertionStatus();

    private static final Logger log = LoggerFactory.getLogger(ChunkSet.class);

    @Override
    public Object clone() {
	return this.copy();
    }


    /**
     * times runs in parallel with chunks. fitTimes rebuilds it whenever the lengths disagree, for
     * example after readFields reads arrays of different lengths.
     */
    private ContentRef[] chunks;
    private long[] times;
    private int replicationLevel;

    public ChunkSet() {
	chunks = new ContentRef[0];
	times = new long[0];
	replicationLevel = 6;
    }

    public final boolean contains(ContentRef ref) {
	return ArrayUtils.containsElement(chunks, ref);
    }
    
    /**
     * Checks every reference to the content, so the result is true if any one of them is marked.
     */
    public final boolean isMarkedFor(Content chunk){
	boolean result=false;
	for (ContentRef chunkRef : chunks) {
	    if(chunkRef.getContent().equals(chunk)){
		result|=chunkRef.isMarked();
	    }
	}
	return result;
    }


    public final void copyInto(Set<ContentRef> refs) {
	for (ContentRef ref : chunks) {
	    refs.add(ref);
	}
    }

    /**
     * Inserts all content keys from this set into dest
     * 
     */
    public final void collectKeys(Set<Content> dest) {
	for (ContentRef ref : chunks) {
	    dest.add(ref.getContent());
	}
    }

    /**
     * Removes all entries that match any of the given content keys
     * 
     */
    public final void removeAll(ArrayList<Content> remove, long prescience) {
	for (Content key : remove) {
	    this.removeKey(key, prescience);
	}
    }

    /**
     * Keeps t when its length matches chunks. Otherwise, including when t is null, builds new
     * times that are strictly increasing, above prescience and at least each chunk's creation
     * time. With prescience 100 and creation times 50, 300 and 200 the result is 101, 300, 301.
     */
    private long[] fitTimes(long[] t, long prescience) {
	long[] res = t;
	if (t != null && t.length != chunks.length) {
	    // trigger recreation in case t is not correct anymore
	    res = null;
	}
	if (res == null) {
	    // initialize times
	    res = new long[chunks.length];
	    // guess creation, but artificially assign order
	    long after = prescience + 1;
	    for (int i = 0; i < chunks.length; i++) {
		res[i] = Math.max(after, chunks[i].getTime());
		after = res[i] + 1;
	    }
	}
	
	return res;
    }

    /**
     * Removes all entries that match key
     * 
     */
    public final void removeKey(Content key, long prescience) {
	// Times are fitted before removal so that both arrays shrink together.
	times = fitTimes(times, prescience);

	for (int i = 0; i < chunks.length; i++) {
	    if (chunks[i].getContent().equals(key)) {
		removeAt(i);
		i--;
	    }
	}
    }

    private void removeAt(int index) {
	chunks = ArrayUtils.removeAt(chunks, index, new ContentRef[chunks.length - 1]);
	times = ArrayUtils.removeLongAt(times, index);
    }

    /**
     * Returns true iff there are entries in the set
     * 
     */
    public final boolean hasChunks() {
	return chunks.length > 0;
    }

    /**
     * Returns the most recently added entry
     * 
     */
    public final ContentRef last() {
	// Throws ArrayIndexOutOfBoundsException when the set is empty, so check hasChunks first.
	return chunks[chunks.length - 1];
    }

    /**
     * Returns all keys
     * 
     */
    public final ContentRef[] getChunks() {
	// Returns the internal array itself.
	return chunks;
    }

    public final void add(ContentRef ref, long prescience, long at) {

	// at is appended as given, with no check that it is later than the earlier times.
	times = fitTimes(times, prescience);

	chunks = ArrayUtils.appendElement(chunks, ref, new ContentRef[chunks.length + 1]);
	times = ArrayUtils.appendLong(times, at);
    }

    /**
     * Assuming the array of dividers is sorted, removes and returns all
     * entries before the first divider and, in each interval between two
     * dividers, all entries but the first one.
     * 
     */

    public final ArrayList<ContentRef> takeBefore(long prescience,
	    long[] dividerList) {
	// The appended Long.MAX_VALUE closes the last interval. With dividers 10 and 20 and times 5,
	// 12, 15, 25, 30, the entries 5, 15 and 30 are removed and 12 and 25 are kept.
	dividerList = ArrayUtils.appendLong(dividerList, Long.MAX_VALUE);
	int divider = 0;

	times = fitTimes(times, prescience);

	ArrayList<ContentRef> result = new ArrayList<ContentRef>();
	int i = 0;
	while (i < chunks.length && divider < dividerList.length) {
	    if (times[i] < dividerList[divider]) {
		result.add(chunks[i]);
		removeAt(i);
		continue;
	    }
	    // An entry at or past the current divider moves to the next interval. It is kept only if
	    // it falls before the next divider. Otherwise the loop advances the divider again for the
	    // same entry.
	    divider++;
	    // keep the first entry of the next interval
	    if (divider < dividerList.length && times[i] < dividerList[divider]) {
		i++;
	    }
	}
	// Reached only by entries left after every divider has been passed, which here means entries
	// whose time equals Long.MAX_VALUE.
	while (i < times.length) {
	    result.add(chunks[i]);
	    removeAt(i);
	}

	assert (!assertionsDisabled || chunks.length <= dividerList.length);

	return result;
    }

    /**
     * If the set has at least 10 entries, removes and returns the oldest one.
     * 
     */
    public final Collection<ContentRef> evictOldest(long prescience) {

	// Times are fitted even when nothing is evicted.
	times = fitTimes(times, prescience);

	ArrayList<ContentRef> result = new ArrayList<ContentRef>();

	if (chunks.length < 10) {
	    return result;
	}

	// The oldest entry is chosen by each reference's creation time, not by times. With >=, the
	// last of several equally old entries is the one removed.
	long oldest = chunks[0].getTime();
	int index = 0;
	for (int i = 0; i < chunks.length; i++) {
	    if (oldest >= chunks[i].getTime()) {
		oldest = chunks[i].getTime();
		index = i;
	    }
	}
	result.add(chunks[index]);
	removeAt(index);
	
	return result;
    }

    /**
     * Removes entries whose reference content points to a piece already
     * referenced by an earlier entry.
     * 
     */
    public final void removeDuplicates() {
	
	// Only entries whose content is a ReferenceContent are checked. The first entry for each piece
	// is kept and later ones are removed.
	HashSet<Piece> keySet = new HashSet<Piece>();

	for (int i = 0; i < chunks.length; i++) {
	    Content key = chunks[i].getContent();
	    if (key instanceof ReferenceContent) {
		Piece ref = ((ReferenceContent) key).toPair();
		if (!keySet.add(ref)) {
		    log.warn("Had to remove duplicate " + ref);
		    removeAt(i);
		    i--;
		}
	    }
	}
    }

    /**
     * Each ContentRef is copied, but times is still shared with the original.
     */
    public final ChunkSet copy() {
	ChunkSet result;
	try {
	    result = (ChunkSet) super.clone();

	    result.chunks = new ContentRef[chunks.length];
	    for (int i = 0; i < chunks.length; i++) {
		result.chunks[i] = chunks[i].copy();
	    }
	} catch (CloneNotSupportedException e) {
	    throw new RuntimeException(e);
	}
	return result;

    }

    @Override
    public final short getTypeId() {
	return 1007;
    }

    // Creates an instance without initializing its fields.
    public ChunkSet(byte unused) {
    }

    @Override
    public final int readFields(ByteBuffer buf) {
	int start = super.readFields(buf);
	byte numFields = buf.get();
	for (int i = 0; i < numFields; i++) {
	    int field_size = Serializer.readFieldLength(buf);
	    int id = buf.getInt();
	    int start_pos = buf.position();
	    switch (id) {

	    case 707517898:
		this.replicationLevel = Serializer.readInt(buf);
		break;

	    // chunks and times are read as separate fields, so their lengths can differ after reading.
	    case 102977465: {
		int n = readElementCount(buf);
		this.chunks = new ContentRef[n];
		for (int j = 0; j < chunks.length; j++) {
		    ContentRef tmp = ContentRef.read(buf);
		    this.chunks[j] = tmp;
		}
		break;
	    }

	    case -2039598802: {
		int n = readElementCount(buf);
		this.times = new long[n];
		for (int j = 0; j < this.times.length; j++) {
		    long tmp = Serializer.readLong(buf);
		    this.times[j] = tmp;
		}
		break;
	    }

	    default:
		this.addExtraField(buf, field_size, id, start);
	    }

	    this.readExtraField(buf, start_pos, field_size, id);
	}
	return start + 1;
    }

    private static int readElementCount(ByteBuffer buf) {
	int n = Serializer.readLength(buf);
	if (n < 0 || n > buf.remaining()) {
	    throw new BufferUnderflowException();
	}
	return n;
    }

    @Override
    public final int writeFields(ByteBuffer buf) {
	byte fld = 0;
	int start = super.writeFields(buf);

	int field_size_pos = writeLengthPlaceholder(buf);

	// replicationLevel is always written. chunks and times are written only when non-null, so an
	// instance made with the byte constructor writes neither.
	fld++;
	int fld_pos = writeHeaderPlaceholder(buf, 707517898);
	Serializer.writeInt(replicationLevel, buf);
	patchLength(buf, fld_pos);

	if (chunks != null) {
	    fld++;
	    fld_pos = writeHeaderPlaceholder(buf, 102977465);
	    Serializer.writeLength(chunks.length, buf);
	    for (ContentRef tmp : chunks) {
		tmp.writeTo(buf);
	    }
	    patchLength(buf, fld_pos);
	}

	if (times != null) {
	    fld++;
	    fld_pos = writeHeaderPlaceholder(buf, -2039598802);
	    Serializer.writeLength(times.length, buf);
	    for (long tmp : times) {
		Serializer.writeLong(tmp, buf);
	    }
	    patchLength(buf, fld_pos);
	}

	writeFieldGroup(buf, fld, field_size_pos, start);

	return start + 1;
    }
}
