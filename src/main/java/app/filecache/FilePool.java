/*
 * Bounds the number of registered file handles at 32 by closing the oldest when a new one pushes
 * the count over. It also supplies an 8 KiB buffer size.
 */
package app.filecache;

import java.util.LinkedList;

public class FilePool {


    private final LinkedList<LazyRandomAccessFile> handles;
    private int maxOpen;
    private int bufferSize;


    public FilePool() {
        this.handles = new LinkedList<>();
        this.maxOpen = 32;
        this.bufferSize = 8 * 1024;
        assert maxOpen > 0;
    }


    final void register(LazyRandomAccessFile accessor) {
        handles.addLast(accessor);
        while (handles.size() > maxOpen) {
            // This loop ends only because a handle's `close()` removes it from `handles` via
            // `unregister`; otherwise the size would never drop.
            handles.getFirst().close();
        }
    }


    final void unregister(LazyRandomAccessFile accessor) {
        handles.remove(accessor);
    }


    public final int getBufferSize() {
        return bufferSize;
    }
}
