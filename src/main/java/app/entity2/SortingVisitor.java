/*
 * Sorts each accepted KeyPair by its element's type. Types 6 and 9 are appended to the list and
 * type 5 goes to the set. With assertions on, any other type except 34 or 10 throws
 * AssertionError.
 */
package app.entity2;

import app.access.KeyPair;
import java.util.ArrayList;
import java.util.HashSet;
import sys.Sink;

final class SortingVisitor implements Sink {

   final EncryptedFolder folder;
   private final ArrayList list;
   private final HashSet set;

   SortingVisitor(EncryptedFolder encryptedFolder, ArrayList nodeList, HashSet set) {
      folder = encryptedFolder;
      list = nodeList;
      this.set = set;
   }

   @Override
   public final void accept(Object tuple) {
      KeyPair pair = (KeyPair) tuple;
      if(pair.getElement().matchesAnyType((byte) 6, (byte) 9)){
         list.add(pair.getElement());
      } else if (pair.getElement().matchesType((byte) 5)){
         set.add(pair.getElement());
      } else if(!EncryptedFolder.assertionsDisabled && !pair.getElement().matchesAnyType((byte) 34, (byte) 10)){
         throw new AssertionError();
      }
   }

}
