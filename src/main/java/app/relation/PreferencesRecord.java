/*
 * Reply of type 3 to KeyArrayRecord, carrying an optional GroupDetails and an optional array of
 * PendingList. The reading constructor decodes the group details first and the array second,
 * mirroring toBytes. handle passes both to a BatchListener, array first.
 */
package app.relation;

import app.change.PendingList;
import app.codec2.Serializer;
import app.serial.reader.BaseMessage;
import group.GroupDetails;
import net.zalvilix.BatchListener;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class PreferencesRecord extends BaseElement {

	private PendingList[] pendingRelationArray;
	private GroupDetails globalUserPreferences;


	public PreferencesRecord(PendingList[] array0, GroupDetails details) {
		this.pendingRelationArray = array0;
		this.globalUserPreferences = details;
	}

	@Override
	public final void handle(Object consumer) {
		((BatchListener)consumer).onArray(
				pendingRelationArray,
				globalUserPreferences);
	}

	@Override
	public final byte getType() {
		return (byte)3;
	}

	public PreferencesRecord(ByteBuffer in) {
		super(in);
		assert in != null;
		if (in.get() == 0) {
			globalUserPreferences = null;
		} else {
			globalUserPreferences = (GroupDetails)
					BaseMessage.deserialize(in);
		}
		if (in.get() == 0) {
			pendingRelationArray = null;
		} else {
			int size;
			size = Serializer.readInt(in);
			// A negative count, or one larger than the bytes left, is rejected before allocation.
			// For example, a count of 5 with 3 bytes remaining throws BufferUnderflowException
			// instead of creating a 5-slot array.
			if (size < 0 || size > in.remaining())
				throw new BufferUnderflowException();
			pendingRelationArray = new PendingList[
					size];
			for (int i = 0; i < size; ++i) {
				// Each element is decoded generically and then cast, so an object that is not a
				// PendingList raises ClassCastException.
				pendingRelationArray[i] = (PendingList)
						BaseMessage.deserialize(in);
			}
		}
	}

	@Override
	public void toBytes(ByteBuffer out) {
		super.toBytes(out);
		assert out != null;
		if (globalUserPreferences == null) {
			out.put((byte)0);
		} else {
			out.put((byte)1);
			globalUserPreferences.toBytes(out);
		}
		if (pendingRelationArray == null) {
			out.put((byte)0);
		} else {
			out.put((byte)1);
			// Elements are written back to back after the count, with no per-element flag.
			Serializer.writeInt(this.pendingRelationArray.length, out);
			for (PendingList pending : pendingRelationArray)
				pending.toBytes(out);
		}
	}

	@Override
	public String toString() {
		String ans = super.toString();
		ans += "\t\tglobaluserpreferences1: "+ globalUserPreferences +"\n";
		if (pendingRelationArray != null) {
			ans += "\t\tPendingRelations["+ pendingRelationArray.length +"]:\n";
			for (PendingList pending : pendingRelationArray)
				ans += "\t\t\tvar2: "+ pending +"\n";
		}
		return ans;
	}
}
