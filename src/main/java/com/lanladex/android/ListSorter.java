package com.lanladex.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.lanladex.android.view.ItemInfo;

import app.browser.ItemComparator;
import app.browser.NameComparator;
import torrent.Torrent;

/**
 * Sorts list rows in place by the stored sort type: 3 orders by modified time, newest first, any
 * other type by name. Rows without an item (the up entry) keep their place at the top.
 */
public final class ListSorter {

   private ListSorter() {
   }

   public static void sort(List<ItemInfo> items, int sortType) {
      final Comparator<Object> byItem = sortType == 3 ? new ItemComparator(false) : new NameComparator();
      List<ItemInfo> fixed = new ArrayList<ItemInfo>();
      List<ItemInfo> sorted = new ArrayList<ItemInfo>();
      for (ItemInfo info : items) {
         (info.getItem() == null ? fixed : sorted).add(info);
      }
      try {
         Collections.sort(sorted, new ItemInfoComparator(byItem));
      } catch (IllegalArgumentException e) {
         // A comparator that breaks its contract leaves the rows in their loaded order.
         return;
      }
      items.clear();
      items.addAll(fixed);
      items.addAll(sorted);
   }

   private static final class ItemInfoComparator implements Comparator<ItemInfo> {
      private final Comparator<Object> byItem;

      ItemInfoComparator(Comparator<Object> byItem) {
         this.byItem = byItem;
      }

      @Override
      public int compare(ItemInfo a, ItemInfo b) {
         Torrent first = a.getItem();
         Torrent second = b.getItem();
         return byItem.compare(first, second);
      }
   }
}
