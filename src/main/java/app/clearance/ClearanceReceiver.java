/*
 * Delivery target that decrypts the delivered element with the data of one role grant entry.
 */
package app.clearance;

import app.access.ElementKey;
import app.access.KeyedEntry;
import messaging.delivery.Delivery;
import app.entity.Element;
import lombok.SneakyThrows;

/** Applies a role entry's data to the delivered element. */
final class ClearanceReceiver implements Delivery
   {
      final RoleActivator owner;
      private final KeyedEntry grant;

      ClearanceReceiver(RoleActivator a, KeyedEntry e) 
      {this.owner = a;
       this.grant = e;}

      /**
       * SneakyThrows lets decryption failures propagate without being declared.
       */
      @Override
      @SneakyThrows
      public final void deliver(Element grantLocator)  
       {grantLocator.decryptWithKey(grant.getData());}

      /**
       * Takes every locator, with no filtering by key.
       */
      @Override
      public final boolean accepts(ElementKey locator) 
      {return true;}
      
      }
