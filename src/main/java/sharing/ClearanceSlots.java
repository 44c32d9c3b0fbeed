package sharing;

import app.entity2.FileNode;
import app.crypto.PrivateKey;
import errors.ConnectionError;
import lombok.SneakyThrows;
import security.clearance.FriendEntry;

/**
 * Entry in sharing state
 * Holds the exact, default and child entries of a resource
 *
 */
public final class ClearanceSlots {
	/**This slot owner*/
	final NodeSharingState owner;
	private FriendEntry exactEntry;
	private FriendEntry defaultEntry;
	private FriendEntry childEntry;
	
	/**
	 * The kind is tested in the order exact, then default. Any other entry becomes the child
	 * entry.
	 */
	public ClearanceSlots(final NodeSharingState owner, FriendEntry slot){
		this.owner = owner;
		if (slot.isExact()) exactEntry = slot;
		else if (slot.isDefault()) defaultEntry = slot;
		else childEntry = slot;
	}
	
	public final boolean isExact(){
		return exactEntry != null;
	}
	
	public final PrivateKey getStatus(){
		return childEntry == null ? null : childEntry.getStore();
	}
	
	/**
	 * Fills the empty entries of this slot from other
	 * @param other the replaced slot
	 * @return the entry of other that was not taken over, if any
	 */
	public final FriendEntry merge(ClearanceSlots other){
		//accumulate every old slot to the only return value
		FriendEntry prev = null;
		
		// When both sides hold an entry, each later check overwrites prev, so at most one
		// displaced entry is returned. The exact entry wins if there are several.
		if (childEntry == null) childEntry = other.childEntry;
		else {
			assert prev == null;
			prev = other.childEntry;
		}
		if (defaultEntry == null) defaultEntry = other.defaultEntry;
		else if (other.defaultEntry != null) {
			assert prev == null;
			prev = other.defaultEntry;
		}
		if (exactEntry == null) exactEntry = other.exactEntry;
		else if (other.exactEntry != null) {
			assert prev == null;
			prev = other.exactEntry;
		}
		
		return prev;
	}
	
	/**
	 * Tries exact, then child, then default. The first delivery that succeeds returns, and a
	 * ConnectionError moves on to the next entry. If all fail, the last error is rethrown, with
	 * SneakyThrows letting the checked exception pass.
	 */
	@SneakyThrows
	public final void deliver(FileNode notice) throws ConnectionError {
		ConnectionError error = null;
		
		assert exactEntry != null || childEntry != null || defaultEntry != null;
		
		try{
			if (exactEntry != null){
				exactEntry.deliver(notice);
				return;
			}
		} catch (ConnectionError e){
			error = e;
		}
		
		try{
			if (childEntry != null){
				childEntry.deliver(notice);
				return;
			}
		} catch (ConnectionError e){
			error = e;
		}
		
		try{
			if (defaultEntry != null){
				defaultEntry.deliver(notice);
				return;
			}
		} catch (ConnectionError e){
			error = e;
		}
		if (error != null) throw error;
		else throw new RuntimeException("Cannot happen");
	}
}
