/*
 * Holds a decoded transaction record: its type, root key, created and target elements with their
 * raw bytes, deleted keys and lock records. read decodes the layout written by
 * Transaction.writeTo. It bounds-checks each count and length against the bytes left, and keeps a
 * copy of the whole record so that write can emit it unchanged. A footprint built around a
 * Transaction has no raw bytes and hands writing to that transaction instead. The partition key
 * comes from the root, which falls back to the transaction's owner when no root was read.
 */
package app.transaction;

import app.access.ElementKey;
import app.codec2.Serializer;
import app.common.PartitionKeyed;
import app.locks.LockEntry;
import app.locks.LockRecord;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class Footprint implements PartitionKeyed {
	private short type;
	
	private Transaction transaction;
	
	private ElementKey root;
	private ElementKey[] createdIds;
	
	private byte[][] createdData;
	
	private ElementKey[] deletedIds;
	
	private LockEntry[] targetIds;
	private byte[][] targetData;
	
	private byte[] rawData;
	
	private LockRecord[] locks;
	
	public Footprint(Transaction transaction) {
		this.transaction = transaction;
	}
	
	@Override
	public final short getPartitionKey() {
		return (getRoot().getPartitionKey());
	}
	
	public final ElementKey getRoot() {
		return root==null ? transaction.getOwner() : root;
	}
	
	public final ElementKey[] getCreatedIds() {
		return createdIds;
	}
	
	public final byte[][] getCreatedData() {
		return createdData;
	}
	
	public final ElementKey[] getDeletedIds() {
		return deletedIds;
	}
	
	public final byte[][] getTargetData() {
		return targetData;
	}
	
	public final LockEntry[] getTargetIds() {
		return targetIds;
	}
	
	private Footprint() {}

	private static int checkLength(int length, ByteBuffer buffer) {
		// Rejects negative or too-large values before they size an array, so a corrupt count fails
		// with BufferUnderflowException instead of causing a huge allocation; for example, a count
		// of 50 with 20 bytes remaining throws.
		if (length < 0 || length > buffer.remaining()) throw new BufferUnderflowException();
		return length;
	}

	public static Footprint read(ByteBuffer buffer) {
		final int start = buffer.position();
		Footprint footprint = new Footprint();
		
		byte version = buffer.get();
		assert(version == 4 || version == 5);
		
		footprint.type = buffer.getShort();
		footprint.root = ElementKey.read(buffer);
		final int numCreated = checkLength(Serializer.readCount(buffer), buffer);
		footprint.createdIds = new ElementKey[numCreated];
		footprint.createdData = new byte[numCreated][];
		for(int i = 0; i<numCreated; i++) {
			footprint.createdIds[i] = ElementKey.read(buffer);
			footprint.createdData[i] = new byte[checkLength(buffer.getInt(), buffer)];
			buffer.get(footprint.createdData[i]);
		}
		
		footprint.deletedIds = new ElementKey[checkLength(Serializer.readCount(buffer), buffer)];
		for(int i = 0; i<footprint.deletedIds.length; i++) {
			footprint.deletedIds[i] = ElementKey.read(buffer);
		}

		
		final int numTargets = checkLength(Serializer.readCount(buffer), buffer);
		footprint.targetIds = new LockEntry[numTargets];
		footprint.targetData = new byte[numTargets][];
		for(int i = 0; i<numTargets; i++) {
			footprint.targetIds[i] = LockEntry.read(buffer);
			final int dataLen = checkLength(buffer.getInt(), buffer);
			footprint.targetData[i] = new byte[dataLen];
			buffer.get(footprint.targetData[i]);
		}
		// Version 5 adds an int-counted lock list; a version 4 record gets an empty array, so a
		// footprint produced by read never has null locks.
		if (version == 5) {
			footprint.locks = new LockRecord[checkLength(buffer.getInt(), buffer)];
			for (int i = 0; i<footprint.locks.length; i++) {
				footprint.locks[i] = new LockRecord(buffer);
			}
		} else {
			footprint.locks = new LockRecord[0];
		}
		
		// Rewinds to the start and copies the full encoded span, which leaves the position back at
		// the end.
		final int end = buffer.position();
		footprint.rawData = new byte[end - start];
		((Buffer) buffer).position(start);
		buffer.get(footprint.rawData);
		assert(buffer.position() == end);
		return footprint;
	}

	public final void write(ByteBuffer buffer) {
		if (rawData == null) transaction.writeTo(buffer);
		else buffer.put(rawData);
	}

	public final LockRecord[] getLocks() {
		return locks;
	}

	@Override
	public String toString() {
		return "Footprint of type "+type+" with "+(targetData != null ? targetData.length : 0)+" targets, "+(createdData != null ? createdData.length : 0)+" createds, "+(deletedIds != null ? deletedIds.length : 0)+" deletions, "+(locks != null ? locks.length : 0)+" locks";
	}
}
