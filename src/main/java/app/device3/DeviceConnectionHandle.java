/*
 * Marker type adding nothing to TorrentSession's members.
 */
package app.device3;

import torrent.TorrentSession;

public interface DeviceConnectionHandle extends TorrentSession {

}
