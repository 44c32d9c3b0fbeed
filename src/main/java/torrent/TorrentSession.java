package torrent;

import app.access.ElementEvent;
import app.access.FileName;
import app.error.FlaggedException;
import app.events.ProgressListener;
import app.events.TaskObserver;
import files.FileEntry;
import lifecycle.Lifecycle;
import java.io.IOException;
import protocol.InvalidFileNameException;

/**
 * Extends Torrent, so a session is itself a torrent and may contain sub-sessions.
 */
public interface TorrentSession
extends Torrent, Lifecycle
{
	/**
	 * forceSilence is passed along with the observer; may block and be interrupted.
	 */
	Torrent addFile(FileEntry entry, FileName n, TaskObserver obs, boolean forceSilence) throws FlaggedException, IOException, InterruptedException;
	/**
	 * Varargs, so one call can remove several torrents.
	 */
	void remove(ProgressListener obs, Torrent... t) throws FlaggedException;
	boolean hasChild(FileName n) throws FlaggedException;
	/**
	 * filterFlags is varargs and may be empty; recursive includes sub-sessions.
	 */
	Torrent[] listChildren(boolean recursive, byte... filterFlags) throws FlaggedException;
	Torrent findTorrent(FileName n) throws FlaggedException, InterruptedException;
	void loadChildren(int i) throws FlaggedException, InterruptedException;
	boolean hasChildren() throws FlaggedException;
	/**
	 * Invalid names raise InvalidFileNameException.
	 */
	TorrentSession createFolder(FileName n) throws InvalidFileNameException, FlaggedException;
	/**
	 * After a change made through this folder: it is read again and its listeners (the lists
	 * showing it) hear of the change, as the lists' own refresh does.
	 */
	default void refreshAfterChange() {
		refresh();
		fireEvent(ElementEvent.GENERAL, null);
	}
}
