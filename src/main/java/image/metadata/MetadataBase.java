package image.metadata;

import files.FileEntry;
import media.extras.Extras;

import java.util.HashMap;

public abstract class MetadataBase {
 
 	/**
 	 * Keyed by property name such as "Model". read() fills it and getExtras() looks values up.
 	 */
 	protected HashMap<String,String> properties=new HashMap<String,String>();
 	protected FileEntry source;
 		
		/**
		 * returns the metadata as extras; the base implementation has none
		 */
		public Extras getExtras() { return null; }
}
