package app.access2;

import app.access.ElementKey;
import app.codec2.Serializer;
import app.crypto.PublicKey;
import app.entity.Element;
import app.security.SymmetricKey;
import app.serial.reader.BaseMessage;
import events2.ElementEvent;

import java.nio.ByteBuffer;

/**
 * The clearances of one folder of a group: an entry for each holder (a member or a role) that may
 * read or write it. The list lives in the group; getFolder is the folder it guards.
 */
public final class ClearanceList extends Element {

	private ElementKey folder;
	ClearanceEntry[] entries = new ClearanceEntry[0];

	public ClearanceList() {}

	public ClearanceList(GroupElement group, ElementKey folder) {
		super(group, (byte) 73);
		this.folder = folder;
	}

	/** The folder this list guards. */
	public final ElementKey getFolder() {
		return folder;
	}

	public final synchronized ClearanceEntry[] getEntries() {
		return entries.clone();
	}

	/** The entry of the given holder, or null. */
	public final synchronized ClearanceEntry findEntry(ElementKey holder) {
		for (ClearanceEntry e : entries) {
			if (e.owner.equals(holder)) {
				return e;
			}
		}
		return null;
	}

	/** Gives a holder the folder's key, encrypted for the holder's public key. */
	public final synchronized void addEntry(ElementKey holder, PublicKey holderKey, SymmetricKey folderKey,
			boolean readable, boolean writable) {
		ClearanceEntry[] grown = new ClearanceEntry[entries.length + 1];
		System.arraycopy(entries, 0, grown, 0, entries.length);
		grown[entries.length] = new ClearanceEntry(holder, holderKey, folderKey, readable, writable);
		entries = grown;
	}

	/** Drops the holder's entry; false if it had none. */
	public final synchronized boolean removeEntry(ElementKey holder) {
		for (int i = 0; i < entries.length; i++) {
			if (entries[i].owner.equals(holder)) {
				ClearanceEntry[] shrunk = new ClearanceEntry[entries.length - 1];
				System.arraycopy(entries, 0, shrunk, 0, i);
				System.arraycopy(entries, i + 1, shrunk, i, entries.length - i - 1);
				entries = shrunk;
				return true;
			}
		}
		return false;
	}

	/** Whether some holder may still write the folder. */
	public final synchronized boolean hasWritable() {
		for (ClearanceEntry e : entries) {
			if (e.writable) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final ElementEvent getDefaultHandler() {
		return new ElementEvent(this, null, app.access.ElementEvent.FOLDER_CLEARANCE_UPDATE);
	}

	@Override
	public final short getTypeId() {
		return 38;
	}

	@Override
	public final int readFields(ByteBuffer buf) {
		int fieldCount = super.readFields(buf);
		byte pos = buf.get();
		for (int i = 0; i < pos; i++) {
			int fieldLength = Serializer.readFieldLength(buf);
			int code = buf.getInt();
			int mark = buf.position();
			switch (code) {
				case -1268966290:
					this.folder = ElementKey.read(buf);
					break;
				case -1591573360:
					ClearanceEntry[] read = new ClearanceEntry[Serializer.readCount(buf)];
					for (int a = 0; a < read.length; a++) {
						read[a] = (ClearanceEntry) BaseMessage.deserialize(buf);
					}
					this.entries = read;
					break;
				default:
					addExtraField(buf, fieldLength, code, fieldCount);
					break;
			}
			readExtraField(buf, mark, fieldLength, code);
		}
		return ++fieldCount;
	}

	@Override
	public final int computeLength(ByteBuffer directBuf, ByteBuffer secondaryBuf) {
		int initialPosition = super.computeLength(directBuf, secondaryBuf);
		byte pos = 0;
		byte extraPos = 0;
		int directPosition = writeLengthPlaceholder(directBuf);
		int secondaryPosition = writeLengthPlaceholder(secondaryBuf);
		// The folder is public; the entries, which carry the keys, go to the encrypted part.
		if (this.folder != null) {
			pos++;
			int loc = writeHeaderPlaceholder(directBuf, -1268966290);
			this.folder.write(directBuf);
			patchLength(directBuf, loc);
		}
		extraPos++;
		int loc = writeHeaderPlaceholder(secondaryBuf, -1591573360);
		Serializer.writeCount(entries.length, secondaryBuf);
		for (ClearanceEntry e : entries) {
			e.toBytes(secondaryBuf);
		}
		patchLength(secondaryBuf, loc);
		writeFieldGroup(directBuf, pos, directPosition, initialPosition);
		writeExtraFields(secondaryBuf, extraPos, secondaryPosition, initialPosition);
		return ++initialPosition;
	}
}
