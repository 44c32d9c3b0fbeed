package com.lanladex.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Debug-build registry of the list screens alive in the process. Screens register on create and
 * unregister on destroy; on each resume the count of screens still registered is logged, so a
 * screen that is never released shows up as a growing count.
 */
public final class Receivers {

   private static Receivers instance;

   private final List<WeakReference<Activity>> activities = new ArrayList<WeakReference<Activity>>();

   private Receivers() {
   }

   public static synchronized Receivers getInstance(Context context) {
      if (instance == null) {
         instance = new Receivers();
      }
      return instance;
   }

   public synchronized void register(Activity activity) {
      if (indexOf(activity) < 0) {
         activities.add(new WeakReference<Activity>(activity));
      }
   }

   public synchronized void unregister(Activity activity) {
      int index = indexOf(activity);
      if (index >= 0) {
         activities.remove(index);
      }
   }

   public synchronized void resume(Activity activity) {
      Log.d("lanladex.Receivers", "resumed " + activity.getClass().getSimpleName() + ", registered screens: " + size());
   }

   synchronized int size() {
      indexOf(null);
      return activities.size();
   }

   /**
    * Drops the entries whose screen was collected while looking for the given one.
    */
   private int indexOf(Activity activity) {
      int found = -1;
      int i = 0;
      for (Iterator<WeakReference<Activity>> it = activities.iterator(); it.hasNext();) {
         Activity a = it.next().get();
         if (a == null) {
            it.remove();
            continue;
         }
         if (a == activity) {
            found = i;
         }
         i++;
      }
      return found;
   }
}
