/*
 * A read-only, non-folder item whose name and display text come from the element it wraps. Each
 * getter casts the loaded element to Playlist.
 */
package app.item;

import app.error.FlaggedException;
import app.access.AccessLevel;
import app.access.FileName;
import app.access.KeyPair;
import app.entity2.Playlist;
import app.node.ClientContext;

public class NameElement extends BaseNode {
    
    public NameElement(ClientContext context, KeyPair reference) {
        super(context, reference);
    }
    
    public final FileName getName() throws FlaggedException {
        return ((Playlist) super.getElement()).getFileName();
    }
    
    /**
     * The concrete flag is ignored; the text is the element's fetched record formatted as a key.
     */
    public final String getNameText(boolean concrete) throws FlaggedException {
        return ((Playlist) super.getElement()).fetchRecord().formatKey();
    }
    
    public final byte getStatusFlags() {
        return 7;
    }
    
    public final AccessLevel getPermission() {
        return AccessLevel.READER;
    }
    
    public final boolean isFolder() {
        return false;
    }
}
