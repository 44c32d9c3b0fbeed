/*
 * Writes each large-map entry as an int key followed by a long value, twelve bytes per entry. A
 * failed write leaves its IOException in the shared array and returns false, which stops iteration
 * until IndexMap.writeTo rethrows it.
 */
package app.indexcache;

import app.visitors.LongEntryVisitor;
import java.io.DataOutputStream;
import java.io.IOException;

final class LongEntryWriter implements LongEntryVisitor {
	private final DataOutputStream output;
	private final IOException[] error;

	LongEntryWriter(DataOutputStream output, IOException[] error) {
		this.output = output;
		this.error = error;
	}

	@Override
	public final boolean visit(int key, long value) {
		boolean myCont = false;
		try{
			final int intKey = key;
			output.writeInt(intKey);
			final long longValue = value;
			output.writeLong(longValue);
			myCont = true;
		}catch(IOException e){
			error[0] = e;
		}
		return myCont;
	}
}
