package com.lanladex.android;

import protocol.ConnectionException;
import torrent.TorrentSession;

/**
 * The screen title for the folder being listed: the folder's display name.
 */
public final class TitleFormatter {

   private TitleFormatter() {
   }

   public static String format(TorrentSession folder) throws ConnectionException {
      return folder.getDisplayName();
   }
}
