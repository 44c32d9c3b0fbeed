package torrent;

/**
 * A torrent that stands as a node of a browsable tree.
 */
public interface ItemNode extends Torrent { }
