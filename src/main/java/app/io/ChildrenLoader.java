/*
 * Background task, submitted by RoofFolder.requestChildren, that lists a folder's entries through
 * its file IO and installs them as the folder's children. It reads entries in batches while
 * holding the folder's lock and drops hidden system entries. The new list and its timestamp are
 * set even when enumeration fails. Afterwards it fires a general event, clears the loading flag
 * and wakes any thread waiting on the folder in loadChildren.
 */
package app.io;

import app.access.ElementEvent;
import app.error.FlaggedException;
import com.lanladex.roof.exception.RoofException;
import com.lanladex.roof.fileio.FileAttributes;
import com.lanladex.roof.fileio.exceptions.NoNextException;
import flags.Flags;
import sys.Time;
import torrent.Torrent;

import java.util.concurrent.CopyOnWriteArrayList;

final class ChildrenLoader
implements Runnable
{
  final RoofFolder folder;

  ChildrenLoader(final RoofFolder folder)
  {
    this.folder = folder;
    }

  @Override
  public final void run()
  {
    try{
      if (false) throw new InterruptedException(); // allows the InterruptedException handler below
      synchronized (folder){
        CopyOnWriteArrayList<Torrent> newChildren = new CopyOnWriteArrayList<Torrent>();
        try{
          // getFileId throws FlaggedException while this folder's attributes are unresolved, which
          // leaves an empty child list installed.
          int enumerator = folder.fileIO.enumerateChildren(folder.getFileId());
          try{
            // This is only the batch size; the loop ends when the enumeration throws
            // NoNextException.
            int maxChildren= Flags.slowMode ? 500 : 10000;
            while(true)
              {
              for (FileAttributes fileAttributes : folder.fileIO.getNextChildrenWithAttributes(enumerator, maxChildren))
              {
                // Stays true for types other than FOLDER and FILE, so those entries are skipped.
                boolean forbidden = true;
                switch(fileAttributes.getType() ){
                  case FOLDER:
                    forbidden = RoofFolder.appleJunkPattern.matcher(fileAttributes.getName()).matches();
                    break;
                  case FILE:
                    forbidden = RoofFolder.dsStorePattern.matcher(fileAttributes.getName()).matches();
                    break;
                  }
                if (!forbidden) newChildren.add(folder.createChild(fileAttributes));
                }
            }
          }catch (NoNextException ignore) {/*ok, enumeration done*/}
          finally{
            folder.fileIO.closeEnumeration(enumerator);
          }
        }catch (RoofException e) {
          RoofFolder.folderLogger.warn("failed to enumerate children for "+folder.getDisplayName()+" on "+folder.getParentFolder(),e);
          }
        catch (FlaggedException ignore) {/*attributes of this folder not resolved*/}
        finally{
          //add in any case so further get() ops work
          folder.children = newChildren;
          // Set even after a failed enumeration, so getChildren does not request another load
          // before cacheTimeout passes.
          folder.childrenTime = Time.millis();
        }
      }
      folder.fireEvent(ElementEvent.GENERAL, null);
      
      }catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        } finally{
          // Cleared before notifyAll so that woken waiters find their condition met.
          folder.loading.set(false);
          synchronized (folder) {folder.notifyAll();}
        }
   
  }
}
