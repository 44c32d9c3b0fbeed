/*
 * A transaction, type id 200, that adds an encrypted folder's owner key to a secure element's user
 * element list, but only when the folder is public; a folder that is not public aborts it. The
 * two-argument constructor hands the element and folder to the parent, and applyTransition expects
 * them back at lock set entries 0 and 1 in that order. Serialization adds no fields of its own, so
 * both read and write return the parent's result plus one.
 */
package app.messages;

import app.access.ElementKey;
import app.codec2.Serializer;
import app.entity.Element;
import app.entity2.EncryptedFolder;
import app.entity2.SecureElement;
import app.fault.AbortException;
import app.queue.Transaction;
import app.transaction.LockSet;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class ListAddMessage extends Transaction {

	public ListAddMessage(SecureElement element, EncryptedFolder folder) {
		super(element, folder);
	}

	@Override
	protected final boolean shouldWrapFailure() {
		return true;
	}

	@Override
	protected final void applyTransition(LockSet set) throws AbortException {
		Element[] entries = set.getEntries();
		SecureElement ec = (SecureElement) entries[0];
		EncryptedFolder folder = (EncryptedFolder) entries[1];
		if (folder.isPublic()) {
			// The owner is added to the list returned by copyUserElements, and the result is
			// stored back with setUserElements. Nothing checks whether that owner is already
			// listed, so applying this twice lists it twice.
			ArrayList<ElementKey> elements = ec.copyUserElements();
			elements.add(folder.getOwner());
			ec.setUserElements(elements);
		}
		else
			throw new AbortException();
	}

	@Override
	public final short getTypeId() {
		return 200;
	}
	
	
	
	public ListAddMessage() {
	}



	@Override
	public final int readFields(ByteBuffer slab) {
		int parentLength$ = super.readFields(slab);
		byte headerLength$ = slab.get();
		// This class declares no fields of its own, so every header goes through addExtraField.
		for (int $ = 0; $ < headerLength$; ++$) {
			int typeId$ = Serializer.readKey(slab);
			int headerTag$ = slab.getInt();
			int fieldStart$ = slab.position();
			addExtraField(slab, typeId$, headerTag$, parentLength$);
			readExtraField(slab, fieldStart$, typeId$, headerTag$);
		}

		return parentLength$ + 1;
	}

	@Override
	public final int writeFields(ByteBuffer slab) {
		int beginOffset$ = super.writeFields(slab);
		byte fieldTag$ = (byte) 0;
		int placeholder$ = writeLengthPlaceholder(slab);
		writeFieldGroup(slab, fieldTag$, placeholder$, beginOffset$);
		return beginOffset$ + 1;
	}
}
