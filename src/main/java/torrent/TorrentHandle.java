/*
 * Type that is both an ItemNode and a TorrentSession; it adds no members.
 */
package torrent;

public interface TorrentHandle extends ItemNode, TorrentSession { }
