/*
 * Writes each small-map entry to IndexMap.writeTo's stream as two ints, key then value. On failure
 * it stores the IOException in the shared one-element array and returns false to stop iteration;
 * writeTo rethrows the exception afterwards.
 */
package app.indexcache;

import app.visitors.IntEntryVisitor;
import java.io.DataOutputStream;
import java.io.IOException;

final class IntEntryWriter implements IntEntryVisitor {
	private final DataOutputStream output;
	private final IOException[] error;

	IntEntryWriter(DataOutputStream output, IOException[] error) {
		this.output = output;
		this.error = error;
	}

	@Override
	public final boolean visit(int key, int value) {
		boolean myCont = false;
		try{
			final int intKey = key;
			output.writeInt(intKey);
			final int intValue = value;
			output.writeInt(intValue);
			myCont = true;
		}catch(IOException e){
			error[0] = e;
		}
		return myCont;
	}
}
