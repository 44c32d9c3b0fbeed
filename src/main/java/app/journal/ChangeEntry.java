/*
 * Pairs a ChangeKey with a removal flag. toString prints R for a removal and C otherwise, inside
 * brackets.
 */
package app.journal;

public final class ChangeEntry {
	
	public final ChangeKey key;
	public final boolean isRemoval;
	
	public ChangeEntry(ChangeKey key, boolean isRemoval) {
		this.key = key;
		this.isRemoval = isRemoval;
	}
	
	@Override
	final public String toString() {
		StringBuilder sb = new StringBuilder("[");
		sb.append((isRemoval) ? "R" : "C");
		sb.append(this.key);
		sb.append("]");
		return sb.toString();
	}
}
