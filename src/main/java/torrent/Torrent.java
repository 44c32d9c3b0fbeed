/*
 * Element of a torrent session tree, covering naming, event listeners, parent session, info-hash
 * identity, timestamps, size, and access and sharing levels. Many of its getters declare
 * FlaggedException.
 */
package torrent;

import app.access.AccessLevel;
import app.access.ElementEvent;
import app.access.FileName;
import app.access.SharingLevel;
import app.callback.EventListener;
import app.error.FlaggedException;

public interface Torrent 
{
	String getName();
	
	/**
	 * awaitReady takes an int argument and may block, so it declares InterruptedException.
	 */
	void awaitReady(int num) throws FlaggedException, InterruptedException;

	void fireEvent(ElementEvent evt, Object caller);

	void addListener(EventListener l);

	void removeListener(EventListener l);

	void setListener(EventListener l);

	TorrentSession getParent() throws FlaggedException;

	/**
	 * Unlike getParent, declares no FlaggedException.
	 */
	TorrentSession findSession();

	ItemKey getPieceState();

	/**
	 * Returns an ItemKey; AbstractTorrentHandle bases equals and hashCode on it.
	 */
	ItemKey getInfoHash();

	FileName getFileName() throws FlaggedException;

	/**
	 * AbstractTorrentHandle returns this display name from both getName and toString.
	 */
	String getDisplayName();

	long getModifiedTime() throws FlaggedException;

	long getCreatedTime();

	byte getType() throws FlaggedException;

	long getSize() throws FlaggedException;

	AccessLevel getAccessLevel() throws FlaggedException;

	boolean isWritable() throws FlaggedException;

	/**
	 * Unlike isWritable and isDeletable, declares no FlaggedException.
	 */
	boolean isReadable();

	boolean isDeletable() throws FlaggedException;

	boolean isPending() throws FlaggedException;

	SharingLevel getSharingLevel() throws FlaggedException;
}
