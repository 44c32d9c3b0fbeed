/*
 * Deletes aged files from the application's download directory, but only while the static enabled
 * switch is on. Instances only hold their torrent cache and offer an empty flush.
 */
package cache2;

import app.AppContexts;

import app.codec2.BufferFormatException;

import torrent.cache.TorrentCache;

import java.io.File;

public final class CacheCleaner {

  public static boolean enabled = true;
  private TorrentCache owner;

  public CacheCleaner(TorrentCache host) {
    this.owner = host;
  }

  public static void deleteOldFiles() {
    if (!enabled) {
      return;
    }
    try {
      File[] listFiles = AppContexts.getInstance().getDataDirectory().getDownloadDir().listFiles();
      // File.listFiles returns null when the directory is missing or unreadable, so nothing is
      // deleted in that case.
      if (listFiles != null) {
        for (File file : listFiles) {
          // older than three days
          if (System.currentTimeMillis() - file.lastModified() > 259200000) {
            file.delete();
          }
        }
      }
    } catch (BufferFormatException e) {
    }
  }

  public final synchronized void flush() {
  }
}
