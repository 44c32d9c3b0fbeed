/*
 * Holds one subscription's id, its listener and public state flags; the only logic is
 * unregistering the listener and a short string form.
 */
package events;

import debug.ObjectTags;

public final class Subscription <D> {

   public int  subscriptionId;
   public Listener<D>  listener;

   public boolean  attached;
   public boolean  paused;
   public boolean  cancelled;
   public boolean  completed;



   /**
    * Requires the exact registered instance by reference; it throws IllegalStateException when
    * none is set and IllegalArgumentException for another instance.
    */
   public final void unregister(Listener<D> listener) {
      if (this.listener == null) {
         throw new IllegalStateException("No listener register");
      }
      if (this.listener != listener) {
         throw new IllegalArgumentException("Attempting to unregister the wrong listener");
      }
      this.listener = null;
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder(64);
      ObjectTags.appendShortTag(this, builder);
      builder.append(" id=");
      builder.append(subscriptionId);
      builder.append('}');
      return builder.toString();
   }

}
