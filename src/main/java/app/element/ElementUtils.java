/*
 * Classifies an item as disabled or enabled from the key pairs of its nearest ShareableNode,
 * climbing EncryptedFolder parents until one has key pairs. GroupRoom data makes both methods
 * return false. A single key pair whose type is in codeSetQ is decided from its type alone. Any
 * other single pair needs the online state and then the fetched element's recorded mode.
 */
package app.element;

import app.error.FlaggedException;
import app.status.OnlineState;
import app.status.OnlineStatusTracker;

import app.access.CodeSets;
import app.access.KeyPair;
import app.entity2.EncryptedFolder;
import filefilter.RecordedElement;
import app.item.BaseItem;
import app.item.LazyItem;
import app.item.ShareableNode;
import clearance2.GroupRoom;
import sys.ArrayUtils;

public final class ElementUtils {
	
	/**
	 * Several key pairs give false, a codeSetQ type gives true only for type 55, offline gives
	 * false, and a fetched mode of 1 gives true. For example, mode 2 returns false here, while
	 * isEnabled returns true.
	 */
	public static boolean isDisabled( BaseItem baseItem ) throws FlaggedException {
		if( !( baseItem instanceof ShareableNode )) {
			baseItem = baseItem.getParentItem();
		} 
		if( baseItem.getItemData() instanceof GroupRoom ) { return false; }
		while( true ) {
			final KeyPair[] links = ( (EncryptedFolder) baseItem.getItemData() ).getKeyPairs();
			// Null or empty key pairs move up one level. The walk repeats while the parent's data
			// is an EncryptedFolder and returns false at the first parent whose data is not.
			if( links == null || links.length == 0 ) {
				baseItem = baseItem.getParentItem(); 
				if( baseItem.getItemData() instanceof EncryptedFolder ) {
					continue;
				}
				return false;
			}
			if( links.length > 1 ) { return false; }
			if( ArrayUtils.containsByte( CodeSets.codeSetQ, links[0].getType() )) {
				return links[0].getType() == 55;
			}
			if( !isOnline() ) { return false; }

			final LazyItem element = baseItem.getContext().getElement( links[0] );
			// If getChildNow is interrupted, the interrupt flag is restored and the element is
			// still read and cast below.
			try {
				element.getChildNow( 100 );
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				e.printStackTrace();
			}
			final RecordedElement recordedElement = (RecordedElement) element.getElement();
			return recordedElement.getMode() == 1;
		}
	}

	public static boolean isEnabled( BaseItem baseItem ) throws FlaggedException {
		if( !( baseItem instanceof ShareableNode)) {
			baseItem = baseItem.getParentItem();
		}
		if( baseItem.getItemData() instanceof GroupRoom ) { return false; }
		while( true ) {
	        final KeyPair[] links = ( (EncryptedFolder) baseItem.getItemData() ).getKeyPairs();
	        if( links == null || links.length == 0 ) {
	            baseItem = baseItem.getParentItem();
	            if( baseItem.getItemData() instanceof EncryptedFolder ) {
	                continue;
	            }
	            return false;
	        } 
	        // Unlike isDisabled, both the several-key-pairs case and the offline case answer true
	        // here. A codeSetQ type is enabled only if it is also in codeSetR.
	        if( links.length > 1 ) { return true; }
	        if( ArrayUtils.containsByte( CodeSets.codeSetQ, links[0].getType() ) ) {
				return ArrayUtils.containsByte( CodeSets.codeSetR, links[0].getType() );
	        } 
			if( !isOnline() ) { return true; }
			
			final LazyItem element = baseItem.getContext().getElement( links[0] );
			try {
				element.getChildNow( 100 );
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				e.printStackTrace();
			}
			final RecordedElement recordedElement = (RecordedElement) element.getElement();
			return recordedElement.getMode() == 2;
		}
	}

	/**
	 * Each call constructs a new OnlineStatusTracker.
	 */
	private static boolean isOnline() {
		return new OnlineStatusTracker().getOnlineStatus() == OnlineState.ONLINE;
	}
}
