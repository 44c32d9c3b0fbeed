/*
 * Base for media metadata serialized with a leading type byte. write emits that byte and the
 * ByteBuffer constructor consumes it, so subclass fields follow it in the same order in both
 * directions.
 */
package media.extras;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public abstract class Extras {
	protected byte type;
	
	/**
	 * Returns a short summary of the metadata
	 */
	public abstract String getSummary();
	
	public abstract ArrayList<ExtraEntry> getEntries(boolean extended);
	
	@Override
	public String toString() {
		
		String ret="Extras ("+getClass().getCanonicalName()+"): \n\n";
		for (ExtraEntry e:getEntries(false))
			ret+="\t"+e.key+": "+e.value+"\n";
		
		return ret;
		
	}
	
	
	public Extras(byte type) {
		this.type=type;
	}
	
	public Extras(ByteBuffer bb) {
		this.type=bb.get();
	}
	
	public void write(ByteBuffer bb) {
		bb.put(type);
	}
		
}
