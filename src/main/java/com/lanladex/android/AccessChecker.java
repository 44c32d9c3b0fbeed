package com.lanladex.android;

import app.access.AccessLevel;
import app.access.Privilege;
import app.access.SharingLevel;
import app.device3.Device2;
import app.error.FlaggedException;
import app.fault.FacadeBaseException;
import app.io.RemoteNode;
import app.item.BaseItem;
import app.item.GroupItem;
import app.item.NodeAccessException;
import app.item.ParentItem;
import app.item.PreviewItem;
import app.item.RecycleBin;
import app.node.ClientContext;
import app.status.DownloadStream;
import codec.ServerClock;
import download.BinAction;
import filefilter.BlobElement;
import torrent.DownloadableTorrent;
import torrent.Torrent;
import torrent.TorrentSession;

import java.io.IOException;
import java.util.Collections;

/**
 * What the screens may do with an item and how it is shown. A remote node answers through the
 * element it wraps; items of a storage device, which wrap none, answer through the item itself.
 */
public final class AccessChecker {

   private AccessChecker() {
   }

   /** The element behind a remote node, or null for other items. */
   private static BaseItem nativeOf(Torrent item) {
      return item instanceof RemoteNode ? ((RemoteNode) item).getNative() : null;
   }

   public static boolean isRemote(Torrent item) {
      return item instanceof RemoteNode;
   }

   public static boolean hasPrivilege(Torrent item, Privilege privilege) throws FlaggedException {
      BaseItem element = nativeOf(item);
      return element != null ? element.hasPermission(privilege) : item.getAccessLevel().allows(privilege);
   }

   public static boolean checkAccess(Torrent item, Privilege privilege) throws FlaggedException {
      return hasPrivilege(item, privilege);
   }

   /** Whether the item is a folder, whose children a tree node may show. */
   public static boolean checkAccess(Torrent item) throws FlaggedException {
      return isFolder(item);
   }

   /** Whether the item has a picture in the given slot (54 is the thumbnail). */
   public static boolean checkAccess(Torrent item, byte slot) throws FlaggedException {
      return hasThumbnail(item, slot);
   }

   public static boolean hasThumbnail(Torrent item, byte slot) throws FlaggedException {
      BaseItem element = nativeOf(item);
      return element != null && element.hasFlag(slot);
   }

   /** The picture in the given slot, or null for an item that has none. */
   public static BlobElement getThumbnail(Torrent item, byte slot) throws FlaggedException {
      BaseItem element = nativeOf(item);
      return element != null ? element.getThumbnailImage(slot) : null;
   }

   /** Fetches the thumbnail data, so that getThumbnail finds it. */
   public static void loadThumbnail(Torrent item) throws FlaggedException, InterruptedException {
      BaseItem element = nativeOf(item);
      if (element != null) {
         element.getThumbnail();
      }
   }

   /**
    * Whether the item is a folder, by the item's kind (BaseItem#isFolder is not that: a file answers
    * its parent's, the root container no).
    */
   public static boolean isFolder(Torrent item) {
      return item instanceof TorrentSession;
   }

   /**
    * Whether the folder is the user's own workspace, the top of My files (as FolderItemProvider
    * tells it from the session's): folders are made there, files go into them.
    */
   public static boolean isOwnFolder(TorrentSession folder) throws FlaggedException {
      BaseItem element = nativeOf(folder);
      return element != null && element.equals(element.getOwnerContext().getRootFolder());
   }

   /** Whether the item's element is kept for offline use (false for items without one). */
   public static boolean isOfflineAvailable(Torrent item) throws FlaggedException {
      BaseItem element = nativeOf(item);
      return element != null && element.isOfflineAvailable();
   }

   public static boolean isHidden(Torrent item) throws FlaggedException {
      BaseItem element = nativeOf(item);
      return element != null && element.isHidden();
   }

   /** Whether the item is shared; false too when its element cannot be read. */
   public static boolean isShared(Torrent item) {
      BaseItem element = nativeOf(item);
      try {
         return element != null && element.isShared();
      } catch (FlaggedException e) {
         return false;
      }
   }

   public static boolean isPublic(Torrent item) throws FlaggedException {
      return item.getSharingLevel() == SharingLevel.PUBLIC;
   }

   /** Whether the item is the trash itself. */
   public static boolean isTrash(Torrent item) {
      return nativeOf(item) instanceof RecycleBin;
   }

   /** Whether the item lies in the trash. */
   public static boolean isInBin(Torrent item) throws FlaggedException {
      BaseItem element = nativeOf(item);
      return element != null && element.isInTrash();
   }

   public static boolean isGroup(Torrent item) {
      return nativeOf(item) instanceof GroupItem;
   }

   /** Whether the item is still waiting for its upload to finish. */
   public static boolean isUploading(Torrent item) throws FlaggedException {
      BaseItem element = nativeOf(item);
      return element != null && !element.isReady();
   }

   /**
    * Whether the item is a storage device that is offline: neither connected nor being checked
    * (Device2#isOnline is the check's window, as FileListItem's subtitle reads it).
    */
   public static boolean isUnavailable(Torrent item) {
      return item instanceof Device2 && !((Device2) item).isConnectedNow() && !((Device2) item).isOnline();
   }

   /** Whether a row can be opened as a list: a folder (or device) that is reachable now. */
   public static boolean isNavigable(Torrent item) {
      return (isFolder(item) || item instanceof Device2) && !isUnavailable(item);
   }

   /** Whether a row is left out of a device's list (DeviceFolderList#selectItem): an unavailable item. */
   public static boolean isAccessible(Torrent item) throws FlaggedException {
      return isUnavailable(item);
   }

   public static boolean isAccessible(Torrent item, ClientContext account) {
      return !isUnavailable(item);
   }

   /**
    * Whether a row is left out of a folder's list: hidden items always, and items in the trash
    * everywhere but in the trash itself.
    */
   public static boolean isAccessible(TorrentSession folder, Torrent item, boolean showUp) {
      try {
         return isHidden(item) || (isInBin(item) && !isTrash(folder));
      } catch (FlaggedException e) {
         // an element that cannot be read is left in the list
         return false;
      }
   }

   /** Whether a folder's listing includes its hidden children: only the trash does. */
   public static boolean includeHidden(TorrentSession folder) {
      return isTrash(folder);
   }

   /** Whether the user has no access at all to the item, so that it cannot be downloaded. */
   public static boolean isRestricted(Torrent item) throws FlaggedException {
      return item.getAccessLevel() == AccessLevel.NONE;
   }

   /** Whether an upload may replace the item as its new version: a file the user may write. */
   public static boolean isReplaceable(Torrent item) throws FlaggedException {
      return !isFolder(item) && hasPrivilege(item, Privilege.WRITE);
   }

   public static boolean isPreviewable(Torrent item) {
      return nativeOf(item) instanceof PreviewItem;
   }

   public static boolean hasPreviewSource(Torrent item) throws FlaggedException {
      BaseItem element = nativeOf(item);
      return element instanceof PreviewItem && ((PreviewItem) element).hasPreviewSource();
   }

   /** A stream of the file's content: the preview of a remote file, else the file itself. */
   public static DownloadStream openDownload(DownloadableTorrent item) throws FlaggedException, IOException {
      BaseItem element = nativeOf(item);
      if (element instanceof PreviewItem) {
         return new DownloadStream((PreviewItem) element);
      }
      return new DownloadStream(item.getDownloader().openStream(), item.getSize());
   }

   public static void cancelDownload(Torrent item) {
      BaseItem element = nativeOf(item);
      if (element != null) {
         element.abortTransfers();
      }
   }

   /** Number of items in the folder. */
   public static int countItems(TorrentSession folder, ClientContext account) throws FlaggedException {
      BaseItem element = nativeOf(folder);
      return element instanceof ParentItem ? ((ParentItem) element).countChildren() : folder.listChildren(false).length;
   }

   /** Whether the folder itself lies in the trash and must be restored before its items. */
   public static boolean needsRestore(TorrentSession folder) throws FlaggedException {
      return isInBin(folder);
   }

   /** Restores the item from the trash into the folder; isLink restores it as a link. */
   public static void restore(TorrentSession folder, boolean isLink, Torrent item) throws FlaggedException, InterruptedException {
      BaseItem parent = nativeOf(folder);
      if (parent instanceof ParentItem && item instanceof RemoteNode) {
         ((ParentItem) parent).restoreItems(isLink, Collections.singletonList(((RemoteNode) item).getHandle()));
         // the lists showing the folder (My files, open under the Trash) hear of the restored item
         folder.refreshAfterChange();
      }
   }

   /**
    * The Trash's Delete, which asks "Delete permanently" (the progress says "Deleting from the
    * trash"): the item leaves the trash for good, as clearing the trash takes them all.
    */
   public static void restore(TorrentSession folder, Torrent item) throws FlaggedException, InterruptedException {
      BaseItem element = nativeOf(item);
      if (element != null) {
         try {
            element.getOwnerContext().getRootFolder().getRecycleBin().processChildren(null, BinAction.REMOVE_FROM_BIN,
                  ServerClock.currentTime(), true, Collections.singletonList(((RemoteNode) item).getHandle()));
         } catch (NodeAccessException e) {
            throw new FlaggedException(e);
         }
      }
   }

   /** Removes an unfinished remote file, so that the upload can start again. */
   public static void discard(TorrentSession folder, Torrent file) throws FlaggedException, FacadeBaseException, InterruptedException {
      BaseItem parent = nativeOf(folder);
      if (parent instanceof ParentItem && file instanceof RemoteNode) {
         ((ParentItem) parent).moveToBin(null, Collections.singletonList(((RemoteNode) file).getHandle()));
      } else {
         folder.remove(null, file);
      }
   }
}
