package com.lanladex.android;

import app.error.FlaggedException;
import torrent.Torrent;

/**
 * The title a list row or a folder bar shows for an item: its display name.
 */
public final class ItemTitles {

   private ItemTitles() {
   }

   public static String titleOf(Torrent item) throws FlaggedException {
      return item.getDisplayName();
   }
}
