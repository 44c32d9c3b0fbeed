/*
 * Key and value pair for display; the constructor turns an empty value into null, so empty and
 * missing values look the same.
 */
package media.extras;

public final class ExtraEntry {
	String key;
	String value;
	
	public ExtraEntry(String key, String value) {
		this.key=key;
		this.value=value;
		if (value!=null && value.length()==0) this.value=null;
 	}

	public final String getKey() {
		return key;
	}

	public final String getValue() {
		return value;
	}

	
}
