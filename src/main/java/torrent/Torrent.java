package torrent;

import app.access.AccessLevel;
import app.access.ElementEvent;
import app.access.FileName;
import app.access.SharingLevel;
import app.callback.EventListener;
import app.error.FlaggedException;

public interface Torrent 
{
	String getName10();
	
	/**
	 * Takes an int, while getPriority returns a byte.
	 */
	void setPriority(int num) throws FlaggedException;

	void fire(ElementEvent evt, Object caller);

	void addListener(EventListener l);

	void removeListener(EventListener l);

	/**
	 * Separate from addListener and removeListener.
	 */
	void setListener(EventListener l);

	TorrentSession getSession() throws FlaggedException;

	/**
	 * Unlike getSession, declares no FlaggedException.
	 */
	TorrentSession findSession();

	PieceState getPieceState();

	/**
	 * Returns a PieceState; AbstractTorrentHandle bases equals and hashCode on it.
	 */
	PieceState getInfoHash();

	FileName getFileName() throws FlaggedException;

	String getDisplayName();

	long getTotalSize();

	long getDownloadedSize();

	byte getPriority() throws FlaggedException;

	long getBytesLeft() throws FlaggedException;

	AccessLevel getAccessLevel() throws FlaggedException;

	boolean isPaused() throws FlaggedException;

	/**
	 * Unlike isPaused and isActive, declares no FlaggedException.
	 */
	boolean isFinished();

	boolean isActive() throws FlaggedException;

	boolean isQueued() throws FlaggedException;

	SharingLevel getSharingLevel() throws FlaggedException;
}
