/*
 * Adapts a Torrent item to a list row: it builds the row's title and subtitle from the item's type
 * and live state, and chooses the child list that opening the row shows. The constructor
 * subscribes the row to the item's element events and, for a Device2, also to network connect and
 * disconnect events. Both kinds of callback post LIST_ITEM_UPDATE carrying getHashKey, so the
 * matching row can be redrawn. unregister undoes both subscriptions and belongs at the end of the
 * row's life.
 */
package com.lanladex.android.view;

import app.access.ElementEvent;

import app.browser.BrowserHost;
import app.browser.DeviceFolderList;
import app.browser.FolderItemProvider;

import app.codec2.Formats;

import app.device3.Device2;

import app.error.FlaggedException;

import app.event2.EventListener;
import app.event2.EventType;

import app.io.FileEntry;

import com.lanladex.android.AccessChecker;
import com.lanladex.android.GlobalFlags;
import com.lanladex.android.ItemTitles;
import com.lanladex.android.R;
import com.lanladex.android.service.LanladexService;

import torrent.DownloadableTorrent;
import torrent.Torrent;
import torrent.TorrentSession;

import java.util.EnumSet;

public final class FileListItem implements ItemInfo, EventListener {

   final private Torrent item;
   @SuppressWarnings("unused")
   private ItemInfo parent;
   private final LanladexService service;
   /**
    * Records whether the event manager subscription was made, so unregister only undoes it for
    * device rows.
    */
   private boolean registered = false;

   public FileListItem(final LanladexService service, final Torrent item) {
      this(service, item, (byte)0);
   }

   private FileListItem(final LanladexService service, final Torrent item, final byte depth) {
      this.service = service;
      this.item = item;
      this.parent = null;
      this.item.addListener(this);
      // Only devices listen for network events, because their title and subtitle depend on
      // connection state.
      if (item instanceof Device2) {
         service.getApp().getEventManager().register(this, EnumSet.of(EventType.NETWORK_CONNECTED, EventType.NETWORK_DISCONNECTED));
         registered = true;
      }
   }

   /**
    * Called when a new list replaces this row: the item and, for a device, the event manager let
    * go of it, so the row no longer posts updates.
    */
   public void unregister() {
      item.removeListener(this);
      if (registered) {
         service.getApp().getEventManager().unregister(this, EnumSet.of(EventType.NETWORK_CONNECTED, EventType.NETWORK_DISCONNECTED));
         // Clearing the flag keeps a repeated unregister from unregistering from the event manager
         // twice.
         registered = false;
      }
   }

   @Override
   public Torrent getItem() {
      return item;
   }

   @Override
   public String getTitle() {
      try {
         String title = ItemTitles.titleOf(item);
         // The " (local)" suffix needs all three: the device connected now, the device cache
         // connected, and a local address. Any FlaggedException while building the title shows
         // "..." instead.
         if (service != null && service.getDeviceCache() != null) {
            if (item instanceof Device2) {
               if (((Device2)item).isConnectedNow() && service.getDeviceCache().isConnected()) {
                  if (((Device2)item).hasLocalAddress()) {
                     title = title + " (local)";
                  }
               }
            }
         }
         return title;
      } catch (final FlaggedException e) {
         return "...";
      }
   }

   @Override
   public String getSubtitle() {
      try {
         if (item instanceof Device2) {
            final Device2 device = (Device2)item;
            // Connection state wins for devices. When not connected, the text is checking if
            // online and offline otherwise. When connected but not ready, it is initializing. A
            // connected, ready device falls through to the type checks below.
            if (!service.getDeviceCache().isConnected() || !device.isConnectedNow()) {
               if (device.isOnline()) {
                  return service.getString(R.string.device_checking);
               } else {
                  return service.getString(R.string.device_offline);
               }
            } else {
               if (!device.isReady() && device.isConnectedNow()) {
                  return service.getString(R.string.device_initializing);
               }
            }
         }
         if (item instanceof DownloadableTorrent) {
            if (AccessChecker.isUploading(item)) {
               return service.getString(R.string.upload_running);
            } else {
               if (item.isWritable()) { // the upload has finished: its content is on the storage service
                  // The subtitle joins the formatted size, the localized modified time when it
                  // could be read, and a fragment marker that appears only in debug builds.
                  String subtitle = Formats.formatBytes((double)item.getSize());
                  final String modified = formatModified(item);
                  if (modified != null) {
                     final String localizedModified = service.getString(R.string.file_modified, modified);
                     subtitle = subtitle + ", " + localizedModified;
                  }
                  if (isFragment()) {
                     subtitle = subtitle + " (fragment)";
                  }
                  return subtitle;
               } else if (item.isPending()) {
                  return service.getString(R.string.upload_waiting);
               } else {
                  // An item that is not uploading, writable or pending gets an empty subtitle.
                  return "";
               }
            }
         } else if (item instanceof TorrentSession) {
            // Stays -1 when counting fails, so the device check below can tell a failed count from
            // a real zero.
            int numberOfItems = -1;
            String subtitle;
            try {
               numberOfItems = AccessChecker.countItems((TorrentSession)item, service.getAccount());
               // Zero and one have their own strings; a count of 5 fills the plural format with 5.
               switch (numberOfItems) {
               case 0:
                  subtitle = service.getString(R.string.folder_items_none);
                  break;
               case 1:
                  subtitle = service.getString(R.string.folder_items_one);
                  break;
               default:
                  subtitle = String.format(service.getString(R.string.folder_items_plural), numberOfItems);
                  break;
               }
            } catch (final FlaggedException e) {
               // A retryable failure shows the loading text. Any other failure is rethrown to the
               // outer catch, which returns "".
               if (e.isRetryable()) {
                  subtitle = service.getString(R.string.folder_items_loading);
               } else {
                  throw e;
               }
            }
            if (item instanceof Device2) {
               final Device2 device = (Device2)item;
               // A device whose session counts zero items is shown as still initializing. After a
               // retryable failure the count stays -1, so the loading text is kept.
               if (numberOfItems == 0) {
                  return service.getString(R.string.device_initializing);
               }
               // Debug builds append the device's connection diagnostics to the item count.
               if (GlobalFlags.debuggable) {
                  subtitle = subtitle + " [local=" + device.hasLocalAddress() + ", remoteAccess=" + device.isAutoMount() + ", isRemoteAccessClientConnected=" + device.getConnection().isRemoteConnected() + ", authenticated=" + device.isAuthenticated() + "]";
               }
            }
            return subtitle;
         } else {
            return "";
         }
      } catch (final FlaggedException e) {
         return "";
      }
   }

   private static String formatModified(final Torrent item) {
      // Returns null when the modified time can't be read, and getSubtitle then omits the modified
      // part.
      try {
         return Formats.formatDateTimeDefault(item.getModifiedTime());
      } catch (final FlaggedException e) {
         return null;
      }
   }

   private boolean isFragment() {
      // Fragment detection runs only in debuggable builds; it returns false elsewhere, for items
      // that are not a FileEntry, and on error.
      if (GlobalFlags.debuggable) {
         if (item instanceof FileEntry) {
            try {
               // content type 3 (indexed, in chunks) marks a fragmented file
               return ((FileEntry)item).getFile().getInfo().getType() == 3;
            } catch (final FlaggedException e) {
               return false;
            }
         }
      }
      return false;
   }

   @Override
   public int getHashKey() {
      // Derived from the info hash, so two rows for the same info hash share a key; the key
      // travels as the LIST_ITEM_UPDATE argument.
      return item.getInfoHash().hashCode();
   }

   @Override
   public void dispatchEvent(final Torrent sender, final ElementEvent type, final Object data) {
      // Events from other senders, and any other event types, are ignored.
      if (sender.equals(item) && (type == ElementEvent.GENERAL || type == ElementEvent.THUMBNAIL_CHANGED || type == ElementEvent.CONTENT_CHANGED || type == ElementEvent.DEVICE_STATE)) {
         service.getApp().getEventManager().post(EventType.LIST_ITEM_UPDATE, Integer.valueOf(getHashKey()));
      }
   }

   @Override
   public void onEvent(final EventType event, final Object argument) {
      // Only device rows subscribe here, so every network connect or disconnect refreshes each
      // device row.
      service.getApp().getEventManager().post(EventType.LIST_ITEM_UPDATE, Integer.valueOf(getHashKey()));
   }

   @Override
   public BrowserHost getSource() {
      // Device2 is tested before TorrentSession, so a device that is also a session opens as a
      // device folder list. Plain files return null.
      return item instanceof Device2 ? new DeviceFolderList(service, ((Device2)item).getDeviceId(), true) : item instanceof TorrentSession ? new FolderItemProvider(service, (TorrentSession)item, true) : null;
   }

   @Override
   public int getIndex() {
      return 0;
   }

   @Override
   public boolean isAvailable() {
      // Returning false makes ItemIcons.setIcon derive the icon from the item instead of using
      // getIndex as a resource id.
      return false;
   }

   @Override
   public String toString() {
      // Debug text such as "12345: Photos", built from the key and the current title.
      return getHashKey() + ": " + getTitle();
   }
}
