/*
 * Sorts the map-cache entries that occupy disk space during a cleanup visit. Removable files, and
 * files that are neither needed nor backed by a valid external copy, go to the removal list.
 * Needed files untouched since minTime and not in keep get a CheckTask added to results.
 */
package localcache;

import app.cache.api.EntryVisitor;

import app.content.LocalFile;

import app.solrira.ListenerException;

import hashing.Hash160;

import java.util.ArrayList;
import java.util.Set;

final class 
    CacheEntryFilter
    implements EntryVisitor
{
    final LocalFileCache owner;
    private final ArrayList list;
    /**
     * A one-element array, so the remaining byte budget written here is visible to the caller
     * after the visit.
     */
    private final long[] sizes;
    private final long minTime;
    private final Set keep;
    private final ArrayList results;

    CacheEntryFilter( LocalFileCache owner, ArrayList list, long[] sizes, long minTime, Set keep, ArrayList results )
    {
        this.owner = owner;
        this.list = list;
        this.sizes = sizes;
        this.minTime = minTime;
        this.keep = keep;
        this.results = results;
    }

    @Override
    public final void
        visit( Object key, Object value )
        throws ListenerException
    {
        Hash160 h = (Hash160)key;
        LocalFile lf = (LocalFile)value;
        if (lf.getDiskSize() > 0) {
            if (lf.isRemovable()) {
                list.add( h );
                sizes[0] -= lf.getDiskSize();
                // With sizes[0] at 100 and removable files of 60 and 50 bytes, the second brings
                // it to -10 and this callback throws ListenerException.
                if (sizes[0] < 0)
                    throw new ListenerException();
            }
            else if (lf.isNeeded()) {
                // If file was recently touched, do not ask
                if (lf.getTouchTime() < minTime && !keep.contains( h )) {
                    CheckTask ft = new CheckTask( lf );
                    results.add( ft );
                }
            }
            else {
                if (!lf.hasValidExternal())
                    list.add( h );
            }
        }
    }

}
